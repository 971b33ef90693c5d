// Stand-in for the NewPipe extractor's exception (stubs/newpipe): YouTube asked for a captcha.
package org.schabi.newpipe.extractor.exceptions

class ReCaptchaException(message: String, val url: String) : java.io.IOException(message)

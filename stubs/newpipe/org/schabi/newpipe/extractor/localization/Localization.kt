// Stand-in for the NewPipe extractor's locale types (stubs/newpipe).
package org.schabi.newpipe.extractor.localization

/** The language (and country) results are asked in. */
class Localization(val languageCode: String, val countryCode: String)

/** The country whose results are asked for. */
class ContentCountry(val countryCode: String)

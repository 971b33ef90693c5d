/*
 * Hosts the whole Compose UI in one activity and picks the top-level screen. Any party role other
 * than NONE shows the party screen. Otherwise a saveable flag chooses between the join screen and
 * the home screen.
 */
package com.obvelor.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obvelor.Party
import com.obvelor.Role

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent dark system bars with edge-to-edge let content draw behind the status and
        // navigation bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        setContent { ObvelorTheme { AppRoot() } }
    }
}

@Composable
internal fun AppRoot() {
    // Collected with lifecycle awareness, so role updates are only collected while the activity is
    // at least started.
    val role by Party.role.collectAsStateWithLifecycle()
    // Local UI state: which launcher sub-screen to show; survives rotation.
    var showJoin by rememberSaveable { mutableStateOf(false) }
    when {
        // Role is checked first, so an active party overrides showJoin. The saved flag is kept and
        // takes effect again once role returns to NONE.
        role != Role.NONE -> PartyScreen()
        showJoin -> JoinScreen { showJoin = false }
        else -> HomeScreen { showJoin = true }
    }
}

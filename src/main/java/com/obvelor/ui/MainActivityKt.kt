package com.obvelor.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obvelor.Party
import com.obvelor.Role

@Composable
internal fun AppRoot() {
    val role by Party.role.collectAsStateWithLifecycle()
    // Local UI state: which launcher sub-screen to show; survives rotation.
    var showJoin by rememberSaveable { mutableStateOf(false) }
    when {
        role != Role.NONE -> PartyScreen()
        showJoin -> JoinScreen { showJoin = false }
        else -> HomeScreen { showJoin = true }
    }
}

/*
 * Drives the home screen in MainActivity: the name field's length cap, saving the name when Join
 * is tapped, and Back from the join screen. The saved name is read back through Prefs, so these
 * tests show that the save happens on the Join tap.
 */
package com.obvelor.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.obvelor.Prefs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Job 1: the home screen, its name field and the way to the join screen. */
@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun nameIsCappedAndSavedOnJoinAndBackReturnsHome() {
        rule.onNodeWithText("One speaker.", substring = true).assertExists()
        rule.onNodeWithText("Start a party").assertExists()
        val field = rule.onNode(hasSetTextAction())
        field.performTextClearance()
        // Thirty characters are typed, but only 24 remain in the field.
        field.performTextInput("A".repeat(30))
        rule.onNodeWithText("A".repeat(24)).assertExists()

        rule.onNodeWithText("Join a party").performClick()
        // The capped name has already been stored by the time the join screen shows.
        assertEquals("A".repeat(24), Prefs.name(rule.activity))
        rule.onNodeWithText("Looking on this network").assertExists()

        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Start a party").assertExists()
    }

    @Test
    fun blankNameJoinsAsGuest() {
        val field = rule.onNode(hasSetTextAction())
        field.performTextClearance()
        field.performTextInput("   ")
        rule.onNodeWithText("Join a party").performClick()
        // A name made only of spaces is stored as "Guest".
        assertEquals("Guest", Prefs.name(rule.activity))
    }
}

package com.obvelor.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by SearchScreen.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$SearchScreenKt` {
    // Leading search icon.
    internal val `lambda$45231685`: Function2<Composer, Int, Unit> = composableLambdaInstance(45231685, false, { composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
            // The content description is null, so accessibility services treat the icon as
            // decorative.
            Icon(Icons.Filled.Search, null, tint = muted)
        } else {
            // A skipped pass must still move to the group end so later groups line up with the
            // previous composition.
            composer.skipToGroupEnd()
        }
        Unit
    }) as Function2<Composer, Int, Unit>

    // Loading indicator list item.
    internal val `lambda$_238147004`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-238147004, false, { _: LazyItemScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
            Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                // A 28dp spinner with a 3dp stroke inside 32dp padding on each side makes the row
                // at least 92dp tall (28 + 2 × 32).
                CircularProgressIndicator(Modifier.size(28.dp), accent, 3.dp)
            }
        } else {
            // Runs only when the changed flags report nothing new and skipping is allowed.
            composer.skipToGroupEnd()
        }
        Unit
    }) as Function3<LazyItemScope, Composer, Int, Unit>

    // "YouTube" section label list item.
    internal val `lambda$974236715`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(974236715, false, { _: LazyItemScope, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 17 != 16, changed and 1)) {
            Label("YouTube", Modifier.padding(top = 4.dp, bottom = 6.dp))
        } else {
            composer.skipToGroupEnd()
        }
        Unit
    }) as Function3<LazyItemScope, Composer, Int, Unit>
}

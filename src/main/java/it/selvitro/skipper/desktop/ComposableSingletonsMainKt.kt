/*
 * Holds three composable lambdas, each built once when the object initializes and then reused, so
 * callers share one instance instead of creating a new lambda on every composition.
 */
package it.selvitro.skipper.desktop

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope

// Singleton composable lambdas shared by the desktop entry point.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MainKt` {
    /**
     * Takes only the composer and an int; the unchecked cast narrows the returned lambda to a
     * two-argument function, and false creates it untracked.
     */
    internal val `lambda$214389865`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        214389865, false, `ComposableSingletons$MainKt$lambda$214389865$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * Gets a FrameWindowScope receiver, so it can serve as window content.
     */
    internal val `lambda$_1397772139`: Function3<FrameWindowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -1397772139, false, `ComposableSingletons$MainKt$1`.INSTANCE
        ) as Function3<FrameWindowScope, Composer, Int, Unit>

    /**
     * Gets an ApplicationScope receiver, the scope for application-level content.
     */
    internal val `lambda$_2066798141`: Function3<ApplicationScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -2066798141, false, `ComposableSingletons$MainKt$2`.INSTANCE
        ) as Function3<ApplicationScope, Composer, Int, Unit>
}

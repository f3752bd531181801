package ru.selnenor.start

import androidx.startup.InitializationProvider
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric

/**
 * The host's part that Robolectric leaves out: Android creates the manifest's content providers in
 * every process as it starts, and androidx.startup's provider runs the libraries' initializers
 * that the merged manifest lists (WorkManager, the process lifecycle). Ordered before the rule that
 * launches the activity.
 */
class StartupProviders : TestRule {
    override fun apply(base: Statement, description: Description): Statement = object : Statement() {
        override fun evaluate() {
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            base.evaluate()
        }
    }
}

package co.uk.rushorm.android

import android.content.Context
import co.uk.rushorm.core.Rush
import co.uk.rushorm.core.RushClassFinder

/**
 * Stand-in for the (Context, classes) form of AndroidInitializeConfig, which rushandroid 1.2.0
 * lacks. Same package and name, so the application's import and call pick it; it hands on to the
 * 1.2.0 config with the given classes as the set RushORM manages.
 */
@Suppress("UNCHECKED_CAST")
fun AndroidInitializeConfig(context: Context, classes: List<Class<*>>): AndroidInitializeConfig {
    val rushClasses = classes.map { it as Class<out Rush> }
    val config = object : AndroidInitializeConfig(context) {
        override fun getRushClassFinder() = RushClassFinder { rushClasses }
    }
    // 1.2.0 needs a package root besides its own; the models' packages serve.
    rushClasses.map { it.`package`?.name ?: "" }.distinct().forEach { config.addPackage(it) }
    return config
}

package com.lanritec.mobileclient.sdk.utils

/**
 * A helper class for class-based tables and maps lookup with specified type of the entity stored keeping
 * in mind that descendants should also match the entry
 */
internal class ClassKey(
    private val clazz: Class<*>
) {

    /**
     * Matches the specified object type with the wrapped class object
     */
    fun isInstanceOf(obj: Any): Boolean {
        // Subclass instances match too, which gives the bus its event inheritance.
        return clazz.isInstance(obj)
    }

    override fun equals(other: Any?): Boolean {
        if (other is ClassKey) {
            // Equality is by class name, so same-named classes from different class loaders
            // collide.
            return this.clazz.name == other.clazz.name
        }
        return false
    }

    override fun hashCode(): Int {
        return clazz.name.hashCode()
    }
}

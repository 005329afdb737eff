/*
 * Key function that returns null for every item it receives.
 */
package com.talsatia.downloadmanager.ui.components

private object ItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

package com.helpshift.solutionloadersdk

/**
 * Supplies the host app's values that a solution page asks for with fetchData.
 */
interface SolutionDataSource {
    fun getContextData(keys: List<String>): Map<String, Any?>
}

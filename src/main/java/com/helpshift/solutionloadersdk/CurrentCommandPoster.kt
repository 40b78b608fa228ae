/*
 * Forwards each received command to SolutionLoaderSDK.currentCommand via postValue, acting as a
 * plain command-consuming function.
 */
package com.helpshift.solutionloadersdk

object CurrentCommandPoster : (SolutionCommand) -> Unit {
    override fun invoke(command: SolutionCommand) = SolutionLoaderSDK.currentCommand.postValue(command)
}

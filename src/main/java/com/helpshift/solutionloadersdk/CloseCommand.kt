/*
 * The command that tells the UI to close, kept as one shared object instance.
 */
package com.helpshift.solutionloadersdk

object CloseCommand : SolutionCommand()

/*
 * Engine stand-in (see Engine.java): UiController's native side. The user's answers go to what
 * the engine asked with that handle (Engine.Ask); commands go to the engine's command table.
 */
package com.mirimex.geoflyer3dmaps;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UiController.class)
public class ShadowUiController {

	@Implementation
	protected static boolean C_ExecuteCommand(String inCmd) {
		return ShadowView3DController.Execute(inCmd);
	}

	@Implementation
	protected void C_OnUserChoice(long inCppObj, int inChoice) {
		Engine.Answer(inCppObj).OnChoice(inChoice);
	}

	@Implementation
	protected void C_OnWaitingDlogCancel(long inCppObj) {
		Engine.Answer(inCppObj).OnCancel();
	}

	@Implementation
	protected void C_OnLoginDlogLogin(long inCppObj, String inUser, String inPassword, boolean inRemember) {
		Engine.Answer(inCppObj).OnLogin(inUser, inPassword, inRemember);
	}

	@Implementation
	protected void C_OnLoginDlogCancel(long inCppObj) {
		Engine.Answer(inCppObj).OnCancel();
	}

	@Implementation
	protected void C_OnEditDlogEnter(long inCppObj, String inEditText) {
		Engine.Answer(inCppObj).OnText(inEditText);
	}

	@Implementation
	protected void C_OnEditDlogCancel(long inCppObj) {
		Engine.Answer(inCppObj).OnCancel();
	}
}

/*
 * Carries no state of its own beyond what BaseViewModel already supplies.
 */
package com.selsarex.ttfly.viewmodel.state

import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

class LoginViewModel : BaseViewModel() {


}

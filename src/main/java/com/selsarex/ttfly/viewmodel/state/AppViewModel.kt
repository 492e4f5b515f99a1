/*
 * Holds app-wide observable state: the signed-in user, chosen servers, IP lines, settings, pending
 * and verified events, selected apps and game. Construction seeds the user and server list from
 * SettingsCache and sets most other holders to null, while selectedGame and isRunning are left
 * unset.
 */
package com.selsarex.ttfly.viewmodel.state

import androidx.lifecycle.MutableLiveData
import com.selsarex.ttfly.util.SettingsCache
import com.selsarex.ttfly.data.bean.GameResponse
import com.selsarex.ttfly.data.bean.IpLinesDetailResponse
import com.selsarex.ttfly.data.bean.SelectAppBean
import com.selsarex.ttfly.data.bean.ServersSonResponse
import com.selsarex.ttfly.data.bean.UserInfo
import com.selsarex.ttfly.data.event.BaseSettingEvent
import com.selsarex.ttfly.data.event.SuccessEvent
import com.selsarex.ttfly.data.event.VerifiedEvent
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel
import me.hgj.jetpackmvvm.callback.livedata.UnPeekLiveData

class AppViewModel : BaseViewModel() {

    val userInfo = UnPeekLiveData<UserInfo>()

    val servers = UnPeekLiveData<ArrayList<ServersSonResponse>>()

    val ipLines = UnPeekLiveData<IpLinesDetailResponse>()

    val baseSetting = UnPeekLiveData<BaseSettingEvent>()

    val successEvent = UnPeekLiveData<SuccessEvent>()

    val selectedApps = UnPeekLiveData<ArrayList<SelectAppBean>>()

    val pendingSuccessEvent = UnPeekLiveData<SuccessEvent>()

    val verifiedEvent = UnPeekLiveData<VerifiedEvent>()

    val selectedGame = UnPeekLiveData<GameResponse>()

    /**
     * Created on first access; the plain running flag below is separate, and nothing here keeps
     * the two in step.
     */
    val isRunning by lazy { MutableLiveData<Int>() }

    var running = false

    /**
     * Uses setValue on construction, so this ViewModel must be created on the main thread.
     */
    init {
        userInfo.value = SettingsCache.user
        servers.value = SettingsCache.selectServersList
        baseSetting.value = null
        ipLines.value = null
        successEvent.value = null
        selectedApps.value = null
        pendingSuccessEvent.value = null
        verifiedEvent.value = null
    }
}

/*
 * Declares empty ViewDataBinding subclasses so screens can give them as their binding type
 * argument, as HomeFragment does with FragmentHomeBinding. None adds members, so anything a screen
 * reaches on them comes from ViewDataBinding.
 */
package com.selsarex.ttfly.databinding

import androidx.databinding.ViewDataBinding

// Binding types the screens name (data binding would generate them from the layouts); the screens
// use none of their members.
class ActivityGuideBinding : ViewDataBinding()
/**
 * Names keep data binding's pattern: Activity or Fragment, then the layout's words in camel case,
 * then Binding, as fragment_home becomes FragmentHomeBinding.
 */
class ActivityLoginBinding : ViewDataBinding()
class ActivityMainBinding : ViewDataBinding()
class ActivitySplashBinding : ViewDataBinding()
class ActivityWebviewBinding : ViewDataBinding()
class FragmentAboutUsBinding : ViewDataBinding()
class FragmentAccountCenterBinding : ViewDataBinding()
class FragmentAlipayVerifyBinding : ViewDataBinding()
class FragmentBackgroudSettingBinding : ViewDataBinding()
class FragmentBuyBinding : ViewDataBinding()
class FragmentHomeBinding : ViewDataBinding()
class FragmentLoginBinding : ViewDataBinding()
class FragmentMainBinding : ViewDataBinding()
class FragmentMeBinding : ViewDataBinding()
class FragmentMessageBinding : ViewDataBinding()
class FragmentOnlineCurrentBinding : ViewDataBinding()
class FragmentOrderListBinding : ViewDataBinding()
class FragmentRegisterBinding : ViewDataBinding()
class FragmentSearchServersBinding : ViewDataBinding()
class FragmentSelectAppsBinding : ViewDataBinding()
class FragmentSelectServersBinding : ViewDataBinding()
class FragmentSettingsBinding : ViewDataBinding()
class FragmentShareBinding : ViewDataBinding()
class FragmentSonServersBinding : ViewDataBinding()
class FragmentSpecifyAppsBinding : ViewDataBinding()

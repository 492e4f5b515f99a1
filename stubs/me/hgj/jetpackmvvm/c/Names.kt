// Short names under which some callers use JetpackMvvm's ResultState (stand-in, library not served).
package me.hgj.jetpackmvvm.c

import me.hgj.jetpackmvvm.state.ResultState

typealias a<T> = ResultState<T>
typealias a_2<T> = ResultState<T>

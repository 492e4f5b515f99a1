// Stand-in for JetpackMvvm's NavHostFragment (library not served): the AndroidX host itself.
package me.hgj.jetpackmvvm.navigation

open class NavHostFragment : androidx.navigation.fragment.NavHostFragment()

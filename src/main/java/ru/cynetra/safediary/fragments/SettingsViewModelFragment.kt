/*
 * Returns the fragment it was built with on every call.
 */
package ru.cynetra.safediary.fragments

import androidx.fragment.app.Fragment

private class SettingsViewModelFragment(private val fragment: Fragment) : () -> Fragment {

    public override fun invoke(): Fragment = fragment
}

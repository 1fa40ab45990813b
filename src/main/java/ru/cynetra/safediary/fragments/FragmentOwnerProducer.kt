/*
 * Returns the given fragment on every call, for use as an owner producer.
 */
package ru.cynetra.safediary.fragments

import androidx.fragment.app.Fragment

class FragmentOwnerProducer(val fragment: Fragment) : Function0<Fragment> {

    override fun invoke(): Fragment {
        return fragment
    }
}

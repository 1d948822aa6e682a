/*
 * Inflates each layout through its generated binding class and checks that three resource
 * constants resolve to the expected full names. Passing only requires that nothing throws or
 * mismatches. `@Config(application = Application::class)` makes Robolectric create a plain
 * Application, so the app's own startup code never runs here.
 */
package com.evrodex.disploy

import android.app.Application
import android.view.LayoutInflater
import com.evrodex.disploy.databinding.ActivityMainBinding
import com.evrodex.disploy.databinding.ActivityPreviewBinding
import com.evrodex.disploy.databinding.ActivitySubscriptionBinding
import com.evrodex.disploy.databinding.ItemPlanCardBinding
import com.evrodex.disploy.databinding.ViewSectionBinding
import com.evrodex.disploy.databinding.ViewSectionPlayerBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Each layout inflates through its committed binding class: an id, a view class or a pinned value that is wrong fails here. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LayoutBindingTest {
    /**
     * A plain Application, per the class's Config, so the inflater is built without any of the
     * app's own initialisation.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val inflater = LayoutInflater.from(context)

    @Test
    fun layoutsInflateThroughTheirBindings() {
        // A binding's inflate throws when the layout lacks a view the binding requires, or when a
        // view's class does not match the binding's field. Not throwing is the whole check.
        ActivityMainBinding.inflate(inflater)
        ActivityPreviewBinding.inflate(inflater)
        ActivitySubscriptionBinding.inflate(inflater)
        ItemPlanCardBinding.inflate(inflater)
        ViewSectionBinding.inflate(inflater)
        ViewSectionPlayerBinding.inflate(inflater)
    }

    @Test
    fun committedIdsNameTheLayouts() {
        // getResourceName returns "package:type/entry", so the full string checks both the
        // constant's entry name and the package it belongs to.
        assertEquals("com.evrodex.disploy:layout/view_section_player", context.resources.getResourceName(R.layout.view_section_player))
        assertEquals("com.evrodex.disploy:id/tvOtp", context.resources.getResourceName(R.id.tvOtp))
        assertEquals("com.evrodex.disploy:style/Theme.Disploy", context.resources.getResourceName(R.style.Theme_Disploy))
    }
}

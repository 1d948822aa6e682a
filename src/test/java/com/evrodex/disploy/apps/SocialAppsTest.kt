package com.evrodex.disploy.apps

import com.evrodex.disploy.BackendStandIn
import com.evrodex.disploy.OutsideStandIn
import com.evrodex.disploy.R
import com.evrodex.disploy.apps.AppScreens.configs
import com.evrodex.disploy.utils.DigitalSignsAppView
import com.evrodex.disploy.utils.FacebookAppView
import com.evrodex.disploy.utils.FollowUsAppView
import com.evrodex.disploy.utils.TaggboxAppView
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The social and sign apps, each from the backend stand-in's data to its view, on the player screen and in a section:
 * social wall (its wall from the outside stand-in's social wall API), Facebook, follow us, digital signs and
 * inspirational quotes.
 */
@RunWith(RobolectricTestRunner::class)
class SocialAppsTest {
    companion object {
        @JvmStatic @BeforeClass fun standIns() { BackendStandIn.ensureRunning(); OutsideStandIn.ensureRunning() }
        @JvmStatic @AfterClass fun stopStandIns() { BackendStandIn.stop(); OutsideStandIn.stop() }
    }

    @After fun close() = AppScreens.close()

    @Test
    fun socialWallFromItsApi() =
        configs<TaggboxAppView.Config>("social-wall", "apps-media", R.id.taggboxBox) { it.taggboxBox }.forEach {
            // wallName carries the wall's name together with its hashtag as one string.
            assertEquals("Riverside Market #riversidemarket", it.wallName)
            assertEquals("Hannah Greene", it.posts.first().authorName)
        }

    @Test
    fun facebook() = configs<FacebookAppView.Config>("facebook", "apps-media", R.id.facebookBox) { it.facebookBox }.forEach {
        assertEquals("Follow us on Facebook", it.title)
        // The page URL reaches the config unchanged.
        assertEquals("https://www.facebook.com/HarbourviewLibrary", it.url)
    }

    @Test
    fun followUs() =
        configs<FollowUsAppView.Config>("follow-us", "apps-media", R.id.followUsBox) { it.followUsBox }.forEach {
            assertEquals("Stay in touch", it.title)
            // Each follow-us item carries its own URL; the first one here is the same page the
            // Facebook app shows.
            assertEquals("https://www.facebook.com/HarbourviewLibrary", it.items.first().url)
        }

    @Test
    fun digitalSigns() =
        configs<DigitalSignsAppView.Config>("digital-signs", "apps-media", R.id.digitalSignsBox) { it.digitalSignsBox }.forEach {
            assertEquals("Safety", it.category)
            assertEquals("Fire door: keep shut", it.slides.first().quote)
        }

    @Test
    fun inspirationalQuotes() =
        configs<DigitalSignsAppView.Config>("inspirational-quotes", "apps-data", R.id.digitalSignsBox) { it.digitalSignsBox }.forEach {
            // Only the author of the first slide is checked, not the category.
            assertEquals("Nelson Mandela", it.slides.first().author)
        }
}

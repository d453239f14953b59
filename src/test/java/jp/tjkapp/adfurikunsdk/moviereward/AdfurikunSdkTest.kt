/*
 * Runs AdfurikunSdk.init on a Robolectric activity and checks what it installs: the app context,
 * the current activity, and a crash handler that wraps the earlier default handler. Crashes whose
 * stack shows SDK code are stored in file preferences under CRASH_INFO, cut to at most 2048 bytes.
 * Both tested crashes still reach the earlier handler. Printed IronSource calls show how the movie
 * options combine.
 */
package jp.tjkapp.adfurikunsdk.moviereward

import android.app.Activity
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The start from a host Activity, crash capture, options reaching the networks. */
@RunWith(RobolectricTestRunner::class)
class AdfurikunSdkTest {
    private val handed = ArrayList<Throwable>()
    /**
     * Records each throwable it receives, so a test can see the SDK handler pass the crash on.
     */
    private val previous = Thread.UncaughtExceptionHandler { _, e -> handed.add(e) }
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Installed before init, so init keeps it as the handler that crashes are passed to.
        Thread.setDefaultUncaughtExceptionHandler(previous)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdfurikunSdk.init(activity)
    }

    @After
    fun tearDown() {
        // Cleared so the SDK handler does not stay installed for later test classes.
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    private fun crashInfo() = AdfurikunSdk.getFilePreferences()?.getString("CRASH_INFO", null)

    @Test
    fun initKeepsContextActivityAndCrashHandler() {
        assertSame(activity.application, AdfurikunSdk.appContext)
        assertSame(activity, AdfurikunSdk.currentActivity)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is CrashInfoHandler)
        assertSame(previous, AdfurikunCrashReportHandler.defaultHandler)

        // A second activity that starts replaces the current one.
        val second = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertSame(second, AdfurikunSdk.currentActivity)
        second.finish()
        Robolectric.flushForegroundThreadScheduler()
    }

    @Test
    fun sdkCrashIsSavedCutAndHandedOn() {
        // 5000 ASCII characters, well over the 2048-byte cap, so the saved text must be cut.
        val crash = IllegalStateException("x".repeat(5000))
        // A single frame in an SDK class marks the crash as the SDK's.
        crash.stackTrace = arrayOf(StackTraceElement("jp.tjkapp.adfurikunsdk.moviereward.GetInfo", "run", "GetInfo.kt", 1))
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        val saved = crashInfo()!!
        assertTrue(saved.toByteArray().size <= 2048)
        assertTrue(saved.startsWith("java.lang.IllegalStateException: xxx"))
        assertEquals(listOf<Throwable>(crash), handed)
    }

    @Test
    fun crashOutsideTheSdkIsNotSaved() {
        val crash = RuntimeException("host")
        // The only frame is outside the SDK package.
        crash.stackTrace = arrayOf(StackTraceElement("com.example.Host", "run", "Host.kt", 1))
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)

        assertEquals(null, crashInfo())
        assertEquals(listOf<Throwable>(crash), handed)
    }

    @Test
    fun optionsReachTheNetworkSettings() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // setIronSource reports through standard output, so it is captured here.
        System.setOut(PrintStream(out, true))
        try {
            AdfurikunMovieOptions.isChildDirected = false
            AdfurikunMovieOptions.isGoogleFamiliesPolicy = true
            AdfurikunMovieOptions.hasUserConsentInSDK = false
            AdNetworkSetting.setIronSource()
        } finally {
            System.setOut(stdout)
            // Reset to null so other tests see the options unset.
            AdfurikunMovieOptions.isChildDirected = null
            AdfurikunMovieOptions.isGoogleFamiliesPolicy = null
            AdfurikunMovieOptions.hasUserConsentInSDK = null
        }
        // The families policy overrides a parent flag that is not true; consent is the SDK's value
        val text = out.toString()
        assertTrue(text, text.contains("IronSource.setMetaData is_child_directed=true"))
        assertTrue(text, text.contains("IronSource.setConsent false"))
    }
}

/*
 * Robolectric test of RenderSurfaceView and its render thread. The test fires the fake holder's
 * SurfaceView callbacks by hand and waits on latches for work done on the thread named
 * RenderThread. It checks that lifecycle listeners run on that thread and that a renderer set
 * after the surface exists is caught up with the created and changed calls. It also checks that a
 * second renderer is refused, queued events run, and detaching the view releases the renderer.
 */
package com.syvonix.lib.applet.render

import android.app.Activity
import android.view.SurfaceHolder
import com.syvonix.lib.applet.graphics.render.thread.BaseRenderThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RenderSurfaceTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun rendererIsBroughtUpToTheSurfaceAndListenersHearOfItOnTheRenderThread() {
        // setRenderMode throws on a fresh view that is not yet in a window and has no renderer.
        assertThrows(IllegalStateException::class.java) { RenderSurfaceView(activity).setRenderMode(1) }
        val view = RenderSurfaceView(activity)
        activity.setContentView(view)
        // Robolectric's shadow exposes the fake holder, so surface callbacks can be fired without
        // a real surface.
        val holder = Shadow.extract<ShadowSurfaceView>(view).fakeSurfaceHolder
        val created = CountDownLatch(1)
        var listenerThread = ""
        view.addCallback(object : RenderSurfaceView.SurfaceLifecycleListener {
            override fun onResume() {}
            override fun onPause() {}
            override fun onSurfaceCreated() {
                listenerThread = Thread.currentThread().name
                created.countDown()
            }
            override fun onSurfaceDestroyed() {}
        })
        // toList iterates over a copy, so callbacks added or removed during dispatch do not
        // disturb the loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        // Format 1 with size 40x30, which the renderer later sees as "changed 40x30".
        holder.emitSurfaceChanged(1, 40, 30)
        assertTrue(created.await(5, TimeUnit.SECONDS))
        assertEquals("RenderThread", listenerThread)

        val events = Collections.synchronizedList(mutableListOf<String>())
        val released = CountDownLatch(1)
        view.setRenderer(object : SurfaceRenderer {
            override fun onSurfaceCreated(holder: SurfaceHolder, thread: BaseRenderThread) { events += "created" }
            override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int, thread: BaseRenderThread) { events += "changed ${width}x$height" }
            override fun onSurfaceDestroyed(holder: SurfaceHolder, thread: BaseRenderThread) { events += "destroyed" }
            override fun release() = released.countDown()
        })
        // Asserted with no waiting, so setRenderer must deliver the catch-up calls before it
        // returns.
        assertEquals(listOf("created", "changed 40x30"), events)
        assertThrows(IllegalStateException::class.java) { view.setRenderer(object : SurfaceRenderer by DUMMY {}) }

        val queued = CountDownLatch(1)
        view.queueEvent(Runnable { queued.countDown() })
        assertTrue(queued.await(5, TimeUnit.SECONDS))
        // Replacing the content view detaches the view, which ends in release on the renderer.
        activity.setContentView(android.view.View(activity))
        assertTrue(released.await(5, TimeUnit.SECONDS))
    }

    private companion object {
        /**
         * No-op renderer, used only as the delegate for the second renderer that setRenderer
         * rejects.
         */
        val DUMMY = object : SurfaceRenderer {
            override fun onSurfaceCreated(holder: SurfaceHolder, thread: BaseRenderThread) {}
            override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int, thread: BaseRenderThread) {}
            override fun onSurfaceDestroyed(holder: SurfaceHolder, thread: BaseRenderThread) {}
            override fun release() {}
        }
    }
}

/*
 * Drives the applet's NFC calls through a Robolectric activity. Each test turns on NFC hardware
 * and the system feature, starts discovery, then delivers tags as ACTION_TAG_DISCOVERED intents.
 * It checks the JavaScript the applet emits or the JSON each call answers. A StubNfcTag records
 * timeouts and its NDEF message, which shows what reached the card; that works only through the
 * ShadowPlatformTagTechnology shadows in the config. Discovery must start before a tag is
 * delivered, and a tag must be discovered before connect or transceive.
 */
package com.syvonix.lib.applet.api

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.INfcTag
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import nfctag.StubNfcTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlatformTagTechnology::class, ShadowPlatformTagTechnology.PlatformIsoDep::class])
class NfcApisTest {

    /**
     * Sets the shadow adapter's hardware flag and the app's FEATURE_NFC but leaves the adapter
     * disabled, which is what the switched-off test at the end relies on.
     */
    private fun withNfc() = AppletRun().also {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(it.app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    /**
     * Enables the adapter before startNFCDiscovery, because with it off the call fails, as the
     * last test shows. The returned shadow lets a test check which activity enabled or disabled
     * foreground dispatch.
     */
    private fun discovering(): Pair<AppletRun, ShadowNfcAdapter> {
        val run = withNfc()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(run.app)).apply { setEnabled(true) }
        assertEquals("""{"errMsg":"startNFCDiscovery:ok","errno":0}""", run.call("startNFCDiscovery"))
        return run to adapter
    }

    /**
     * Hands the tag to the activity as a new ACTION_TAG_DISCOVERED intent and idles so the
     * applet's handling runs. It then returns the last script sent to the bridge, which is the
     * onNFCDiscovered event.
     */
    private fun AppletRun.discover(tag: Tag): String {
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
        idle()
        return lastJs
    }

    @Test
    fun discoveryDispatchesTagsToTheAppletWhileResumed() {
        val (run, adapter) = discovering()
        assertEquals("""{"errMsg":"isSupportNFC:ok"}""", run.call("isSupportNFC"))
        // Discovery registers the activity for foreground dispatch; pausing must disable it and
        // resuming must enable it again.
        assertSame(run.activity, adapter.enabledActivity)
        run.controller.pause()
        assertSame(run.activity, adapter.disabledActivity)
        // The field is cleared so the assertion after resume proves a fresh enable happened,
        // rather than reading the value left from the start.
        ReflectionHelpers.setField(adapter, "enabledActivity", null)
        run.controller.resume()
        assertSame(run.activity, adapter.enabledActivity)
        // A mock tag with only NFC-A reports just its id and tech list, with no messages key,
        // since it carries no NDEF.
        val mock = Tag.createMockTag(byteArrayOf(1, 2), intArrayOf(TagTechnology.NFC_A), arrayOf(Bundle()), 0)
        assertEquals("""ServiceJSBridge.subscribeHandler('onNFCDiscovered',{"id":"AQI=","techs":["NFC-A"]},0)""", run.discover(mock))
        // The stub card exposes NFC-A, ISO-DEP and NDEF, so its NDEF message is also read and sent
        // as records with tnf, id, type and payload fields.
        val card = StubNfcTag(NdefMessage(NdefRecord.createUri("https://a.b")))
        assertEquals(
            """ServiceJSBridge.subscribeHandler('onNFCDiscovered',{"id":"BAECAw==","techs":["NFC-A","ISO-DEP","NDEF"],""" +
                """"messages":[{"records":[{"tnf":1,"id":"","type":"VQ==","payload":"BGEuYg=="}]}]},0)""",
            run.discover(card.tag)
        )
        assertEquals("""{"errMsg":"stopNFCDiscovery:ok","errno":0}""", run.call("stopNFCDiscovery"))
    }

    @Test
    fun tagIoGoesThroughThePlatformTechsToTheCard() {
        // Only the started discovery matters here, so the adapter shadow is dropped.
        val (run, _) = discovering()
        val card = StubNfcTag()
        run.discover(card.tag)
        // Connect, close, then connect to another tech shows that a closed tech can be replaced by
        // a new connection on the same tag.
        assertEquals("""{"errMsg":"NFCConnect:ok","errno":0}""", run.call("NFCConnect", """{"tech":"ISO-DEP"}"""))
        assertEquals("""{"errMsg":"NFCGetHistoricalBytes:ok","histBytes":"gDE="}""", run.call("NFCGetHistoricalBytes"))
        assertEquals("""{"errMsg":"NFCClose:ok"}""", run.call("NFCClose"))
        assertEquals("""{"errMsg":"NFCConnect:ok","errno":0}""", run.call("NFCConnect", """{"tech":"NFC-A"}"""))
        assertEquals("""{"errMsg":"isNFCTechConnected:ok","connected":true}""", run.call("isNFCTechConnected"))
        assertEquals("""{"errMsg":"NFCSetTimeout:ok","errno":0}""", run.call("NFCSetTimeout", """{"tech":"NFC-A","timeout":500}"""))
        // The timeout set through the applet must land on the card under NFC-A, which holds only
        // if the platform tech reached the tag's service.
        assertEquals(500, card.timeouts[TagTechnology.NFC_A])
        assertEquals("""{"errMsg":"NFCTransceive:ok","data":"AKSQAA=="}""", run.call("NFCTransceive", """{"tech":"NFC-A","data":"AKQ="}"""))
        assertEquals("""{"errMsg":"NFCGetMaxTransceiveLength:ok","length":253}""", run.call("NFCGetMaxTransceiveLength", """{"tech":"NFC-A"}"""))
        assertEquals("""{"errMsg":"isNFCTechConnected:ok","connected":true}""", run.call("isNFCTechConnected"))
        // A tech the card lacks fails with its own errno, and the next check shows that this
        // failure leaves the NFC-A connection up.
        assertEquals("""{"errMsg":"NFCSetTimeout:fail unavailable tech","errno":13024}""", run.call("NFCSetTimeout", """{"tech":"NFC-B","timeout":1}"""))
        assertEquals("""{"errMsg":"isNFCTechConnected:ok","connected":true}""", run.call("isNFCTechConnected"))
        assertEquals("""{"errMsg":"NFCGetAtqa:ok","atqa":"RAA="}""", run.call("NFCGetAtqa"))
        assertEquals("""{"errMsg":"NFCGetSak:ok","sak":32}""", run.call("NFCGetSak"))
        // These results are not checked: the close and the NDEF connect only prepare the write
        // below.
        run.call("NFCClose")
        run.call("NFCConnect", """{"tech":"NDEF"}""")
        assertEquals("""{"errMsg":"writeNdefMessage:ok","errno":0}""", run.call("writeNdefMessage", """{"texts":["hi"]}"""))
        // Only the last two characters are compared because a text record's payload starts with a
        // status byte and a language code ahead of the text.
        assertEquals("hi", String(card.message!!.records[0].payload).takeLast(2))
        // NDEF has no transceive, so the call is refused with an invalid tech error instead of
        // reaching the card.
        assertEquals(
            """{"errMsg":"invalid tech:NDEF does not support transceive","errno":13023}""",
            run.call("NFCTransceive", """{"tech":"NDEF","data":"AKQ="}""")
        )
    }

    @Test
    fun aTagTakenAwayWhileItsMessageIsReadIsStillDiscovered() {
        val (run, _) = discovering()
        // Delegates everything to a StubNfcTag except connect, which returns -1, so every attempt
        // to open a tech on this tag fails.
        val lost = object : INfcTag by StubNfcTag() {
            override fun connect(nativeHandle: Int, technology: Int) = -1
        }
        // Extras that the platform's Ndef tech reads when a Tag is built with the NDEF tech.
        val ndef = Bundle().apply { putInt("ndefmaxlength", 512); putInt("ndefcardstate", 2); putInt("ndeftype", 4) }
        val tag = Tag(byteArrayOf(4), intArrayOf(TagTechnology.NDEF), arrayOf(ndef), 7, 1L, lost)
        // Reading the message cannot connect, yet the event still arrives with the id and techs,
        // just without a messages key.
        assertEquals("""ServiceJSBridge.subscribeHandler('onNFCDiscovered',{"id":"BA==","techs":["NDEF"]},0)""", run.discover(tag))
    }

    @Test
    fun callsFailWithTheirErrorWhenNfcIsOffOrNoTagWasSeen() {
        // Without discovering(), the adapter stays disabled.
        val run = withNfc()
        assertEquals("""{"errMsg":"startNFCDiscovery:fail NFC is switched off","errno":13001}""", run.call("startNFCDiscovery"))
        // No tag was delivered, so a tag query fails before any connection is looked at.
        assertEquals("""{"errMsg":"isNFCTechConnected:fail NFC tag has not been discovered","errno":13022}""", run.call("isNFCTechConnected"))
    }
}

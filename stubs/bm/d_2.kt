// Stand-in for the obfuscated Flutter EventChannel (bm.d_2), which the host hands the plug-in:
// setStreamHandler registers the plug-in's side; d_3 = StreamHandler, which the channel tells when
// the other side starts and stops listening; b_2 = EventSink, into which events are sent.
package bm

interface d_2 {

    fun setStreamHandler(handler: d_3?)

    interface d_3 {
        fun onListen(arguments: Any?, eventSink: b_2)

        fun onCancel(arguments: Any?)
    }

    interface b_2 {
        fun success(event: Any?)
    }
}

// Stand-in for the obfuscated Flutter EventChannel (bm.d_2): d_3 = StreamHandler, which the
// channel tells when the other side starts and stops listening; b_2 = EventSink, into which
// events are sent.
package bm

class d_2 private constructor() {

    interface d_3 {
        fun onListen(arguments: Any?, eventSink: b_2)

        fun onCancel(arguments: Any?)
    }

    interface b_2 {
        fun success(event: Any?)
    }
}

// Stand-in for the desktop studio (a host program, not rebuilt here), run by hand:
//   usb  <pie folder> [app port, default 9981]  connects to the app (through `adb forward`, or the
//                                               app under Robolectric on this machine)
//   wifi <pie folder> [port, default 9982]      waits for the app on 127.0.0.1
// then reads commands from standard input: `play`, `message <id> <value>`, and in Wi-Fi mode
// `pref-get <key>` and `pref-set <key> <value>`.
package standin.studio

import java.io.File

fun main(args: Array<String>) {
    val folder = PieFolder(File(args[1]))
    val usb = if (args[0] == "usb") UsbStudio(folder).connect("127.0.0.1", args.getOrNull(2)?.toInt() ?: 9981) else null
    val wifi = if (args[0] == "wifi") WifiStudio(folder, args.getOrNull(2)?.toInt() ?: 9982).start() else null
    println("studio stand-in ready (${args[0]})")
    while (true) {
        val words = (readLine() ?: break).trim().split(" ", limit = 3)
        when (words[0]) {
            "play" -> { usb?.play(); wifi?.play() }
            "message" -> { usb?.sendMessage(words[1], words.getOrElse(2) { "" }); wifi?.sendMessage(words[1], words.getOrElse(2) { "" }) }
            "pref-get" -> println(wifi?.preferenceGet(words[1])?.get())
            "pref-set" -> println(wifi?.preferenceSet(words[1], words.getOrElse(2) { "" })?.get())
        }
        (usb?.messages ?: wifi?.messages)?.forEach { println("message from the app: ${it.first} = ${it.second}") }
        usb?.messages?.clear(); wifi?.messages?.clear()
    }
    usb?.close(); wifi?.close()
}

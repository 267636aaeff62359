// Stand-in for the registrant that Flutter's tool generates for the UI's plugins: here there are none to register.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    fun registerWith(flutterEngine: FlutterEngine) {}
}

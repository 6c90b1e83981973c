/*
 * Starts the Flutter UI through the stock Flutter activity, with no added behaviour.
 */
package com.velretia.rjy.tv.home_app

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()

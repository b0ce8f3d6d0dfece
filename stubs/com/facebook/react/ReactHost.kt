// Stand-in for React Native's ReactHost: keeps the context and packages it was built with.
package com.facebook.react

import android.content.Context

class ReactHost(val context: Context, val packages: List<Any>)

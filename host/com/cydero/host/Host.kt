package com.cydero.host

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import com.unity3d.player.UnityPlayer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowServiceManager
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Plays Android's and the Unity engine's parts for a run (see the README's start command): launches
 * the manifest's launcher activity, then invokes calls by name as Unity's AndroidJavaObject and
 * AndroidJavaClass do, hands a printing proxy where a parameter is an interface (as
 * AndroidJavaProxy does), runs the main looper after each call and launches the activities that
 * the app starts.
 */
class Host {
    private val app get() = RuntimeEnvironment.getApplication()
    private val running = mutableListOf<ActivityController<out Activity>>()
    private val proxies = mutableMapOf<String, Any>()
    private var result: Any? = null

    /** The stand-in servers (stubs/java/standin), each on loopback; each points its setting at itself. */
    fun startServers() {
        listOf("standin.SupportServer", "standin.AdServer").forEach { name ->
            val server = try { Class.forName(name) } catch (e: ClassNotFoundException) { return@forEach }
            server.getMethod("start").invoke(null)
            println("started $name")
        }
    }

    /**
     * What the device holds for the jobs: the WebView package that GetWebViewVersion reads, and no
     * framework credential service, so androidx.credentials asks the manifest's provider.
     */
    fun setUpDevice() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "124.0.6367.179"
            @Suppress("DEPRECATION")
            versionCode = 636717900
        })
    }

    fun launch(): Activity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(intent, 0).first().activityInfo
        return start(intent.setClassName(app, info.name))
    }

    /** The activity on top: the last one launched that has not finished. */
    val top: Activity get() = running.last().get()

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        // as Android does, the activity below is stopped while the new one covers it
        running.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()?.stop()
        val controller = Robolectric.buildActivity(cls, intent).setup()
        running.add(controller)
        println("started ${cls.simpleName}")
        return controller.get()
    }

    /** Runs the main looper until it is idle, launching started activities and ending finished ones. */
    fun settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val intent = shadowOf(app).nextStartedActivity
            if (intent != null) {
                val resolved = app.packageManager.resolveActivity(intent, 0)
                if (resolved != null && resolved.activityInfo.packageName == app.packageName) {
                    start(Intent(intent).setClassName(app, resolved.activityInfo.name))
                } else {
                    println("intent ${intent.action ?: ""} ${intent.dataString ?: ""} ${intent.extras?.keySet()?.toList() ?: ""}".trim())
                }
                continue
            }
            val done = running.filter { it.get().isFinishing }
            if (done.isEmpty()) return
            val topFinished = done.contains(running.last())
            done.forEach {
                it.pause().stop().destroy()
                running.remove(it)
                println("finished ${it.get().javaClass.simpleName}")
            }
            if (topFinished) running.lastOrNull()?.restart()?.resume()
        }
    }

    /** Waits for work off the main thread, running the main looper and moving its clock meanwhile. */
    fun waitFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            settle()
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        } while (System.currentTimeMillis() < end)
        settle()
    }

    /** One line of a calls file: `TARGET METHOD ARG...` (TARGET `result`: what the last call returned), `wait MILLIS`, `pause`, `resume`, or `background CALL` (off the main thread). */
    fun run(line: String): Any? {
        val words = split(line)
        if (words.isEmpty() || words[0].startsWith("#")) return null
        if (Looper.myLooper() == Looper.getMainLooper()) println("> $line")
        if (words[0] == "wait") return waitFor(words[1].toLong())
        // the app goes to the background and comes back: the top activity is stopped, then resumed
        if (words[0] == "pause") return running.last().pause().stop().also { settle() }
        if (words[0] == "resume") return running.last().restart().resume().also { settle() }
        if (words[0] == "background") {
            // as Unity's own thread calls: off the main thread, which waits for it
            val call = java.util.concurrent.Executors.newSingleThreadExecutor().submit<Any?> { run(line.trim().removePrefix("background")) }
            while (!call.isDone) waitFor(20)
            return call.get()
        }
        val (targetName, methodName) = words
        val args = words.drop(2)
        val target: Any? = when (targetName) {
            "activity" -> UnityPlayer.currentActivity
            "top" -> top
            "result" -> result
            else -> null
        }
        val cls = target?.javaClass ?: Class.forName(targetName)
        val method = cls.methods.firstOrNull { it.name == methodName && it.parameterCount == args.size }
            ?: throw NoSuchMethodException("$targetName.$methodName with ${args.size} arguments")
        val receiver = target ?: if (java.lang.reflect.Modifier.isStatic(method.modifiers)) null else instanceOf(cls)
        val values = method.parameterTypes.mapIndexed { i, type -> convert(args[i], type) }
        result = method.invoke(receiver, *values.toTypedArray())
        if (Looper.myLooper() == Looper.getMainLooper()) settle()
        if (method.returnType != Void.TYPE) println("-> $result")
        return result
    }

    private fun instanceOf(cls: Class<*>): Any =
        cls.getField("INSTANCE").get(null)

    private fun convert(word: String, type: Class<*>): Any? = when {
        word == "null" -> null
        type == String::class.java || type == CharSequence::class.java -> word
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> word.toInt()
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> word.toLong()
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> word.toFloat()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> word.toDouble()
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> word.toBoolean()
        Context::class.java.isAssignableFrom(type) -> if (word == "top") top else UnityPlayer.currentActivity
        type.isEnum -> type.enumConstants.first { (it as Enum<*>).name.equals(word, ignoreCase = true) }
        type.isInterface -> proxies.getOrPut(word) { printingProxy(word, type) }
        else -> throw IllegalArgumentException("can't pass '$word' as ${type.name}")
    }

    private fun printingProxy(name: String, type: Class<*>): Any =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method: Method, args ->
            when (method.name) {
                "toString" -> name
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.get(0)
                else -> {
                    println("callback $name.${method.name}(${args?.joinToString() ?: ""})")
                    defaultOf(method.returnType)
                }
            }
        }

    private fun defaultOf(type: Class<*>): Any? = when (type) {
        Boolean::class.javaPrimitiveType -> false
        Int::class.javaPrimitiveType -> 0
        Long::class.javaPrimitiveType -> 0L
        Float::class.javaPrimitiveType -> 0f
        Double::class.javaPrimitiveType -> 0.0
        else -> null
    }

    /** Words split on spaces; a word in single quotes may hold spaces (JSON, for one). */
    private fun split(line: String): List<String> {
        val words = mutableListOf<String>()
        var i = 0
        val s = line.trim()
        while (i < s.length) {
            if (s[i] == ' ') { i++; continue }
            if (s[i] == '\'') {
                val end = s.indexOf('\'', i + 1)
                words.add(s.substring(i + 1, end))
                i = end + 1
            } else {
                val end = s.indexOf(' ', i).let { if (it < 0) s.length else it }
                words.add(s.substring(i, end))
                i = end
            }
        }
        return words
    }
}

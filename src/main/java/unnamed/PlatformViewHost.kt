/*
 * Acts as a general-purpose holder whose four untyped fields take a different meaning depending on
 * which constructor filled them and which methods are then called. Callers must use only the
 * methods that match the slots they set. One setup indexes a flat-buffer emoji table. Another
 * wraps a messenger, a channel name and a codec for sending calls and registering handlers.
 * Another caches models in a registry under a lock. Other methods read the slots as fragment lists
 * and maps, text with span attributes, platform-view coordinators reached through a channel
 * handler, or a coroutine mutex with a completion flag, while the AES-GCM helpers put a random
 * 12-byte nonce in front of the ciphertext so decrypt can split it off again.
 */
package unnamed

import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.util.Log
import android.util.LongSparseArray
import android.view.MotionEvent
import java.nio.ByteBuffer
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.PriorityQueue
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.AEADBadTagException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Every method casts the fields to the types it expects, so calling a method on an instance set up
 * for another role fails with ClassCastException at its first cast.
 */
@Suppress("UNCHECKED_CAST")
class PlatformViewHost : PlatformAccessibility {
    /**
     * Holds, depending on the role, the typeface, the work queue, the SyncObject lock, the
     * SecureRandom that encrypt draws nonces from, a deferred tryFinish record, the span attribute
     * list, the passkey AtomicBoolean or the retained state.
     */
    @JvmField
    var fourth: Any? = null

    /**
     * Holds, depending on the role, the emoji table, the channel name, the model registry, the
     * fragment list, the last code compared in tryFinish, the span text or the mutex for
     * ensureInitialized.
     */
    @JvmField
    var first: Any? = null

    /**
     * Holds, depending on the role, the root EmojiNode, the codec, the creation extras, the
     * saved-bundle map, a code overriding the request's, the URL string, or the
     * ViewsChannelHandler whose controller the view methods use.
     */
    @JvmField
    var third: Any? = null

    /**
     * Holds, depending on the role, the codepoint char buffer, the messenger, the model factory,
     * the active fragment map, the current request, the language tag, the SurfaceViewsCoordinator,
     * the coroutine scope or the completion deferred.
     */
    @JvmField
    var second: Any? = null

    /**
     * Each entry's first codepoint is written as UTF-16 into a shared char buffer at two chars per
     * entry. Each entry is then put into the root EmojiNode with indices from 0 to its codepoint
     * count minus one.
     */
    constructor(typeface: Typeface, table: EmojiTable) {
        this.fourth = typeface
        this.first = table
        this.third = EmojiNode(1024)
        // Length of the flat buffer vector stored at field offset 6
        val listField = table.offset(6)
        val charCount: Int
        // A flat-buffer field offset of 0 means the field is absent, so the count falls back to 0.
        // Otherwise the relative offset stored at the field is added to its position to reach the
        // vector, whose first int is its length.
        if (listField != 0) {
            val start = listField + table.position
            val vector = (table.buffer as ByteBuffer).getInt(start) + start
            charCount = (table.buffer as ByteBuffer).getInt(vector)
        } else {
            charCount = 0
        }
        // Two chars per entry leave room for a surrogate pair. For example, 3 entries give a
        // 6-char buffer, and entry 2 starts at index 4.
        second = CharArray(charCount * 2)
        // The same vector is read again for the loop bound, so the loop writes exactly as many
        // slots as the buffer was sized for.
        val countField = table.offset(6)
        val count: Int
        if (countField != 0) {
            val start = countField + table.position
            val vector = (table.buffer as ByteBuffer).getInt(start) + start
            count = (table.buffer as ByteBuffer).getInt(vector)
        } else {
            count = 0
        }
        for (index in 0 until count) {
            val entry = EmojiEntry(this, index)
            val item = entry.item()
            val codepointField = item.offset(4)
            // Character.toChars writes one char for a BMP codepoint and two for a supplementary
            // one, so the slot's second char stays 0 in the first case. An absent field at offset
            // 4 writes codepoint 0.
            Character.toChars(
                if (codepointField != 0) (item.buffer as ByteBuffer).getInt(codepointField + item.position) else 0,
                second as CharArray,
                index * 2
            )
            val lengthItem = entry.item()
            // Offset 16 is the entry's codepoints vector. Its length is read here for the check
            // and read again below for the range passed to put.
            val lengthField = lengthItem.offset(16)
            val codepointsLength: Int
            if (lengthField != 0) {
                val start = lengthField + lengthItem.position
                val vector = (lengthItem.buffer as ByteBuffer).getInt(start) + start
                codepointsLength = (lengthItem.buffer as ByteBuffer).getInt(vector)
            } else {
                codepointsLength = 0
            }
            // An entry with no codepoints is rejected. The NullPointerException after the call is
            // reached only if Results.rejectArgument returns.
            if (!(codepointsLength > 0)) {
                Results.rejectArgument("invalid metadata codepoint length")
                throw NullPointerException()
            }
            val root = this.third as EmojiNode
            val sizeItem = entry.item()
            val sizeField = sizeItem.offset(16)
            val size: Int
            if (sizeField != 0) {
                val start = sizeField + sizeItem.position
                val vector = (sizeItem.buffer as ByteBuffer).getInt(start) + start
                size = (sizeItem.buffer as ByteBuffer).getInt(vector)
            } else {
                size = 0
            }
            // An entry with 2 codepoints is put with range 0 to 1.
            root.put(entry, 0, size - 1)
        }
    }

    /**
     * Uses DefaultCallCodec.INSTANCE and no work queue, so setHandler later takes the overload
     * without a queue.
     */
    constructor(messenger: Messenger, name: String) : this(messenger, name, DefaultCallCodec.INSTANCE, null)

    /**
     * Sets up the model-store role read by getModel, with a fresh SyncObject in fourth as the lock
     * it synchronizes on.
     */
    constructor(registry: Registry, factory: ModelFactory, extras: CreationExtras) {
        this.first = registry
        second = factory
        this.third = extras
        fourth = SyncObject(25.toByte())
    }

    /**
     * Sets up the channel role used by setHandler and invokeMethod. The queue may be null.
     */
    constructor(messenger: Messenger, name: String, codec: ChannelCodec, queue: WorkQueue?) {
        second = messenger
        this.first = name
        this.third = codec
        this.fourth = queue
    }

    /**
     * Leaves every field null. tryFinish uses an instance made this way as the record of a
     * deferred attempt.
     */
    constructor()

    /**
     * AES-GCM encryption with a fresh random 12-byte nonce per call; the nonce is returned in front of
     * ciphertext || tag(16), and [aad] is bound into the GCM tag.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun encrypt(key: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray {
        // A new nonce is drawn for every call because reusing a nonce under the same key breaks
        // GCM. The key length selects AES-128, 192 or 256, and any other length makes cipher.init
        // throw InvalidKeyException.
        val nonce = ByteArray(12)
        (fourth as SecureRandom).nextBytes(nonce)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad)
        val ciphertextAndTag = cipher.doFinal(plaintext)
        // The output is 12 + plaintext size + 16 bytes. For example, 5 bytes of plaintext give 33
        // bytes, the layout decrypt splits at index 12.
        return nonce + ciphertextAndTag
    }

    /**
     * Holds this instance's monitor, the same lock that tryFinish and clearIfMatching take.
     */
    @Synchronized
    fun invokeLocked(lockedAction: Action): Any? {
        return lockedAction.invoke()
    }

    fun setDirection(viewId: Int, direction: Int) {
        (second as SurfaceViewsCoordinator).checkViewId(viewId)
        val controller = (this.third as ViewsChannelHandler).controller as PlatformViewsCoordinator
        // Both coordinators validate the id first. A direction other than 0 or 1 then throws
        // before any view is looked up.
        if (direction != 0 && direction != 1) {
            throw IllegalStateException("Trying to set unknown direction value: " + direction + "(view id: " + viewId + ")")
        }
        // Views backed by a virtual display are logged as null views and left unchanged.
        if (controller.usesVirtualDisplay(viewId)) {
            controller.virtualDisplays.get(viewId) as VirtualDisplayHolder
            Log.e("PlatformViewsController", "Setting direction to a null view with id: " + viewId)
            return
        }
        // Ids missing from platformViews are logged and ignored rather than thrown.
        if (controller.platformViews.get(viewId) == null) {
            Log.e("PlatformViewsController", "Setting direction to an unknown view with id: " + viewId)
            return
        }
        Results.unsupported()
    }

    /**
     * Passing null hands the messenger a null handler for this channel name. A non-null handler is
     * wrapped in an Envelope that keeps this instance, and the queue overload is chosen only when
     * a WorkQueue was given at construction.
     */
    fun setHandler(it: CallHandler?) {
        val name = this.first as String
        val queue = this.fourth as WorkQueue?
        val messenger = second as Messenger
        if (queue != null) {
            messenger.setHandler(name, if (it != null) Envelope(this, it, 25.toByte()) else null, queue)
            return
        }
        messenger.setHandler(name, if (it != null) Envelope(this, it, 25.toByte()) else null)
    }

    /**
     * A null bundle removes the key. Either way the method returns the bundle previously stored
     * under that key, or null if there was none.
     */
    fun putBundle(key: String, bundle: Bundle?): Bundle? {
        val saved = this.third as HashMap<String, Bundle>
        if (bundle != null) {
            return saved.put(key, bundle)
        }
        return saved.remove(key)
    }

    /**
     * The request finishes only if it is still the one in second, condition holds, the effective
     * code equals first, and check accepts it. For example, with first=5, third null and
     * request.code=5, check(5) true runs onDone and returns true, while first=4 records a deferred
     * attempt and returns false.
     */
    fun tryFinish(request: StepRequest, condition: () -> Boolean, check: (Int) -> Boolean, onDone: Runnable): Boolean {
        synchronized(this) {
            if (second != request || !condition()) {
                return false
            }
            // A code stored in third takes precedence over the request's own code.
            val stored = this.third as Int?
            val current: Int
            if (stored != null) {
                current = stored
            } else {
                current = request.code
            }
            val last = this.first as Int?
            if (last == null || (last != current || !check(current))) {
                // The deferred record reuses this class with first=request, second=condition,
                // third=check and fourth=onDone. It is kept in fourth and replaces any earlier
                // record.
                val pending = PlatformViewHost()
                pending.first = request
                pending.second = condition
                pending.third = check
                pending.fourth = onDone
                this.fourth = pending
                return false
            }
            // Request, stored code and deferred record are cleared before onDone runs, so a
            // repeated call for the same request fails the first test. onDone runs while the
            // monitor is held and must not wait on a thread that needs this lock.
            second = null
            this.third = null
            this.fourth = null
            onDone.run()
        }
        return true
    }

    /**
     * Clears the request, stored code and deferred record only when first equals value,
     * keepCondition yields false and predicate accepts value. keepCondition must return a Boolean,
     * or the cast throws.
     */
    @Synchronized
    fun clearIfMatching(value: Int, keepCondition: Action, predicate: (Int) -> Boolean) {
        val last = this.first as Int?
        if (last == null || last != value || keepCondition.invoke() as Boolean || !predicate(value)) {
            return
        }
        second = null
        third = null
        fourth = null
    }

    /**
     * Gives the same bridge to the accessibility event holders of both coordinators.
     */
    override fun attachAccessibilityBridge(bridge: io.flutter.view.AccessibilityBridge) {
        (first as PlatformViewsCoordinator).accessibilityEvents.bridge = bridge
        (second as SurfaceViewsCoordinator).accessibilityEvents.bridge = bridge
    }

    /**
     * The surface coordinator validates the id before the platform coordinator is asked, so an
     * invalid id fails there first.
     */
    override fun usesVirtualDisplay(viewId: Int): Boolean {
        (second as SurfaceViewsCoordinator).checkViewId(viewId)
        return (first as PlatformViewsCoordinator).usesVirtualDisplay(viewId)
    }

    override fun checkViewId(viewId: Int) {
        (second as SurfaceViewsCoordinator).checkViewId(viewId)
        (first as PlatformViewsCoordinator).checkViewId(viewId)
    }

    override fun detachAccessibilityBridge() {
        (first as PlatformViewsCoordinator).detachAccessibilityBridge()
        (second as SurfaceViewsCoordinator).detachAccessibilityBridge()
    }

    /**
     * Only the add is synchronized, on the list itself, which is also the monitor fragments()
     * copies under. A fragment already in the list goes to Results.rejectState and is not marked
     * added.
     */
    fun addFragment(fragment: FragmentItem) {
        if (!(first as ArrayList<Any?>).contains(fragment)) {
            synchronized(first as ArrayList<Any?>) {
                (first as ArrayList<Any?>).add(fragment)
            }
            fragment.added = true
            return
        }
        Results.rejectState(fragment, "Fragment already added: ")
    }

    /**
     * Returns null when there is no text. Otherwise attributes are applied to their own ranges
     * first, then a non-empty URL and a non-empty language tag each span the whole text, from 0 to
     * its length.
     */
    fun toSpannable(): SpannableString? {
        if ((first as String?) == null) {
            return null
        }
        val string = SpannableString(first as String)
        val attributes = this.fourth as List<*>?
        if (attributes != null) {
            for (item in attributes) {
                val attribute = item as TextAttribute
                // Attribute ordinal 0 adds a verbatim TtsSpan and 1 adds a LocaleSpan. Any other
                // ordinal adds nothing.
                when (Util.ordinal(attribute.type)) {
                    0 -> string.setSpan(
                        TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(),
                        attribute.start,
                        attribute.end,
                        0
                    )
                    1 -> {
                        // Locale.forLanguageTag does not throw on a malformed tag. It keeps what
                        // it can parse and can return the root locale.
                        val locale = Locale.forLanguageTag((attribute as LocaleTextAttribute).locale)
                        string.setSpan(LocaleSpan(locale), attribute.start, attribute.end, 0)
                    }
                }
            }
        }
        val url = this.third as String?
        if (url != null && !url.isEmpty()) {
            string.setSpan(URLSpan(this.third as String), 0, (first as String).length, 0)
        }
        val languageTag = second as String?
        if (languageTag != null && !languageTag.isEmpty()) {
            val locale = Locale.forLanguageTag(second as String)
            string.setSpan(LocaleSpan(locale), 0, (first as String).length, 0)
        }
        return string
    }

    fun clearFocus(viewId: Int) {
        (second as SurfaceViewsCoordinator).checkViewId(viewId)
        val controller = (this.third as ViewsChannelHandler).controller as PlatformViewsCoordinator
        // Virtual-display views and ids unknown to platformViews are only logged, mirroring
        // setDirection.
        if (controller.usesVirtualDisplay(viewId)) {
            controller.virtualDisplays.get(viewId) as VirtualDisplayHolder
            Log.e("PlatformViewsController", "Clearing focus on a null view with id: " + viewId)
            return
        }
        if (controller.platformViews.get(viewId) == null) {
            Log.e("PlatformViewsController", "Clearing focus on an unknown view with id: " + viewId)
            return
        }
        Results.unsupported()
    }

    fun createHybridView(request: CreateRequest) {
        val controller = (third as ViewsChannelHandler).controller as PlatformViewsCoordinator
        // Checks run in order: the request is validated, then HC++ surface control must be off,
        // then the view type must have a registered factory. The last two throw
        // IllegalStateException.
        PlatformViewsCoordinator.validateRequest(request)
        if (controller.flutterJni.IsSurfaceControlEnabled()) {
            throw IllegalStateException("Trying to create a Hybrid Composition view with HC++ enabled.")
        }
        val registry = controller.registry
        val viewType = request.viewType
        if ((registry.factories as HashMap<Any?, Any?>).get(viewType) == null) {
            throw IllegalStateException(Util.concat("Trying to create a platform view of unregistered type: ", viewType))
        }
        throw ClassCastException()
    }

    /**
     * When fourth holds a non-empty list, the load runs through the source's runner as a LoadStep.
     * Otherwise the source loads directly with false. Either result is pushed into the source's
     * state.
     */
    suspend fun initialize() {
        val source = this.third as ProcessMonitor
        val result: ResultWrapper
        val pending = this.fourth as List<*>?
        if (pending != null && !pending.isEmpty()) {
            val runner = source.runner()
            result = runner.run(LoadStep(source, this, null)) as ResultWrapper
        } else {
            result = source.load(false) as ResultWrapper
        }
        source.state.update(result)
    }

    /**
     * Returns null both when who is absent and when it maps to a null holder, since makeInactive
     * leaves null values in the map.
     */
    fun findActiveFragment(who: String): FragmentItem? {
        val holder = (second as HashMap<String, Any?>).get(who) as FragmentStateHolder?
        if (holder != null) {
            return holder.fragment
        }
        return null
    }

    /**
     * Each active fragment matches by who; otherwise its child manager's store is searched
     * recursively. The first hit in HashMap iteration order wins, and that order is unspecified.
     */
    fun findFragmentByWho(who: String): FragmentItem? {
        for (holder in (second as HashMap<String, Any?>).values) {
            if (holder != null) {
                val fragment = (holder as FragmentStateHolder).fragment
                var found: FragmentItem? = fragment
                if (who != fragment.who) {
                    found = fragment.childManager.store.findFragmentByWho(who)
                }
                if (found != null) {
                    return found
                }
            }
        }
        return null
    }

    /**
     * Skips the null holders that makeInactive leaves behind.
     */
    fun activeStateHolders(): ArrayList<Any?> {
        val list = ArrayList<Any?>()
        for (holder in (second as HashMap<String, Any?>).values) {
            if (holder != null) {
                list.add(holder)
            }
        }
        return list
    }

    /**
     * Keeps a null slot for each inactive entry, so the list has the same size as the map.
     */
    fun activeFragments(): ArrayList<Any?> {
        val list = ArrayList<Any?>()
        for (holder in (second as HashMap<String, Any?>).values) {
            if (holder != null) {
                list.add((holder as FragmentStateHolder).fragment)
                continue
            }
            list.add(null)
        }
        return list
    }

    /**
     * The empty check runs without the lock and returns the shared immutable empty list. A
     * non-empty list is copied under its own monitor so callers can iterate the copy while
     * addFragment adds.
     */
    fun fragments(): List<*> {
        if ((first as ArrayList<Any?>).isEmpty()) {
            return Collections.EMPTY_LIST
        }
        synchronized(first as ArrayList<Any?>) {
            return ArrayList(first as ArrayList<Any?>)
        }
    }

    /**
     * Under the SyncObject lock, an existing model of the requested class is reused. If the
     * factory is state-aware and has a lifecycle, saved-state handles are attached to that model
     * again. Otherwise a new model is created with the key put into the extras.
     */
    fun getModel(modelClass: kotlin.reflect.KClass<*>, key: String): Model {
        val model: Model
        synchronized(this.fourth as SyncObject) {
            val registry = this.first as Registry
            val existing = registry.map.get(key) as Model?
            if (modelClass.isInstance(existing)) {
                val factory = second as ModelFactory
                if (factory is StateAwareFactory) {
                    val lifecycle = factory.lifecycle
                    if (lifecycle != null) {
                        val stateRegistry = factory.registry
                        StateHandles.attach(existing!!, stateRegistry, lifecycle)
                    }
                }
                model = existing as Model
            } else {
                val extras = MutableExtras(this.third as CreationExtras)
                val modelKey = ModelKeys.MODEL_KEY
                extras.extras.put(modelKey, key)
                val factory = second as ModelFactory
                var created: Model
                // AbstractMethodError means the factory does not implement this overload. The code
                // then falls back to createWith with the Java class, and after that to create
                // without extras.
                try {
                    created = factory.createFor(modelClass, extras)
                } catch (e: AbstractMethodError) {
                    try {
                        val type = modelClass.java
                        created = factory.createWith(type, extras)
                    } catch (fallbackError: AbstractMethodError) {
                        val type = modelClass.java
                        created = factory.create(type)
                    }
                }
                val storeRegistry = this.first as Registry
                // A model of a different class already stored under the key is replaced and then
                // cleared.
                val previous = storeRegistry.map.put(key, created) as Model?
                if (previous != null) {
                    previous.clear()
                }
                model = created
            }
        }
        return model
    }

    /**
     * Encodes the method name and arguments with the codec and sends them on the channel named in
     * first. With no callback, null is sent in place of a ReplyWrapper.
     */
    fun invokeMethod(method: String, arguments: Any?, callback: ReplyChannel?) {
        (second as Messenger).send(
            first as String,
            (third as ChannelCodec).encodeRequest(CodecPayload(method, arguments)),
            if (callback == null) null else ReplyWrapper(this, callback, 1.toByte())
        )
    }

    fun startPasskeyOperation(callback: ReplyChannel, block: suspend () -> Any?) {
        // compareAndSet makes the flag a single-slot gate. A call made while it is true gets
        // PASSKEY_OPERATION_PENDING, and nothing is launched.
        if (!(fourth as AtomicBoolean).compareAndSet(false, true)) {
            callback.error("PASSKEY_OPERATION_PENDING", "A passkey operation is already in progress", null)
            return
        }
        Coroutines.launch(second as kotlinx.coroutines.CoroutineScope, PasskeyTask(block, this, callback, null) as Function2<*, *, *>)
    }

    fun makeActive(holder: FragmentStateHolder) {
        val fragment = holder.fragment
        val who = fragment.who
        val active = second as HashMap<String, Any?>
        // An existing non-null holder for the same who wins, so a second holder for that fragment
        // is ignored. A null left by makeInactive is overwritten.
        if (active.get(who) != null) {
            return
        }
        active.put(fragment.who, holder)
        if (FragmentManagerCore.isLoggingEnabled(2)) {
            Log.v("FragmentManager", "Added fragment to active set " + fragment)
        }
    }

    fun makeInactive(holder: FragmentStateHolder) {
        val active = second as HashMap<String, Any?>
        val fragment = holder.fragment
        // Retained fragments are removed from the retained state first.
        if (fragment.retainInstance) {
            (fourth as RetainedState).removeRetained(fragment)
        }
        // The entry is nulled rather than removed, and only while it still refers to this same
        // holder by identity. A newer holder for that who therefore stays, and the log is written
        // only when something was replaced.
        if (active.get(fragment.who) === holder && active.put(fragment.who, null) != null && FragmentManagerCore.isLoggingEnabled(2)) {
            Log.v("FragmentManager", "Removed fragment from active set " + fragment)
        }
    }

    fun offset(viewId: Int, top: Double, left: Double) {
        (second as SurfaceViewsCoordinator).checkViewId(viewId)
        val controller = (third as ViewsChannelHandler).controller as PlatformViewsCoordinator
        // Virtual-display views return silently. Every other id logs an unknown-view error.
        if (controller.usesVirtualDisplay(viewId)) {
            return
        }
        controller.viewWrappers.get(viewId) as ViewWrapper?
        Log.e("PlatformViewsController", "Setting offset for unknown platform view with id: " + viewId)
    }

    fun dispatchPendingTouch(eventId: Long, viewId: Int) {
        (second as SurfaceViewsCoordinator).checkViewId(viewId)
        val controller = (third as ViewsChannelHandler).controller as PlatformViewsCoordinator
        val tracker = controller.motionEventTracker
        TouchIds.counter
        // An event id the tracker no longer holds yields null, and the method ends after
        // validation.
        val event = (tracker.events as LongSparseArray<Any?>).get(eventId) as MotionEvent?
        if (event != null) {
            event.downTime
            Util.verify(controller.views.get(viewId))
            controller.viewWrappers.get(viewId) as ViewWrapper?
        }
    }

    fun onTouch(touch: TouchPayload) {
        val secondary = second as SurfaceViewsCoordinator
        val viewId = touch.viewId
        secondary.checkViewId(viewId)
        val controller = (this.third as ViewsChannelHandler).controller as PlatformViewsCoordinator
        // Density converts the payload's logical pixels to physical pixels.
        val density = (controller.handler as android.content.Context).resources.displayMetrics.density
        if (controller.usesVirtualDisplay(viewId)) {
            val holder = controller.virtualDisplays.get(viewId) as VirtualDisplayHolder?
            val motionEventId = touch.motionEventId
            val pointerCount = touch.pointerCount
            TouchIds.counter
            val tracker = controller.motionEventTracker
            val events = tracker.events as LongSparseArray<Any?>
            val pending = tracker.pending as PriorityQueue<Long>
            // Drop tracked events older than the requested one
            while (!pending.isEmpty() && (pending.peek() as Long) < motionEventId) {
                events.remove(pending.poll() as Long)
            }
            // pending is a min-heap, so after the loop its head is the smallest id at or above
            // motionEventId. The head is polled only when it equals that id. For example, pending
            // {3,5,8} with id 5 leaves {8}.
            if (!pending.isEmpty() && (pending.peek() as Long) == motionEventId) {
                pending.poll()
            }
            events.get(motionEventId) as MotionEvent?
            events.remove(motionEventId)
            val rawCoords = touch.rawPointerCoords as List<*>
            val coordsList = ArrayList<MotionEvent.PointerCoords>()
            for (raw in rawCoords) {
                val values = raw as List<*>
                val coords = MotionEvent.PointerCoords()
                // Each raw list is ordered orientation, pressure, size, toolMajor, toolMinor,
                // touchMajor, touchMinor, x, y. Only the last six are scaled, so x 10.0 at density
                // 2.625 becomes 26.25.
                coords.orientation = (values[0] as Double).toFloat()
                coords.pressure = (values[1] as Double).toFloat()
                coords.size = (values[2] as Double).toFloat()
                val toolMajor = values[3] as Double
                val scale = density.toDouble()
                coords.toolMajor = (toolMajor * scale).toFloat()
                coords.toolMinor = ((values[4] as Double) * scale).toFloat()
                coords.touchMajor = ((values[5] as Double) * scale).toFloat()
                coords.touchMinor = ((values[6] as Double) * scale).toFloat()
                coords.x = ((values[7] as Double) * scale).toFloat()
                coords.y = ((values[8] as Double) * scale).toFloat()
                coordsList.add(coords)
            }
            // toArray fills the pointerCount-sized array when the list fits and sets the slot
            // after the last element to null. If the list is longer, a new larger array is
            // returned.
            val coords = coordsList.toArray(arrayOfNulls<MotionEvent.PointerCoords>(pointerCount))
            val rawProperties = touch.rawPointerProperties as List<*>
            val propertiesList = ArrayList<MotionEvent.PointerProperties>()
            for (raw in rawProperties) {
                val values = raw as List<*>
                val properties = MotionEvent.PointerProperties()
                // Values must arrive boxed as Int here and as Double above. A number decoded as
                // another type fails the cast.
                properties.id = values[0] as Int
                properties.toolType = values[1] as Int
                propertiesList.add(properties)
            }
            val properties = propertiesList.toArray(arrayOfNulls<MotionEvent.PointerProperties>(pointerCount))
            MotionEvent.obtain(
                touch.downTime, touch.eventTime, touch.action, touch.pointerCount, properties, coords,
                touch.metaState, touch.buttonState, touch.xPrecision, touch.yPrecision,
                touch.deviceId, touch.edgeFlags, touch.source, touch.flags
            )
            holder!!
            return
        }
        if (controller.platformViews.get(viewId) == null) {
            Log.e("PlatformViewsController", "Sending touch to an unknown view with id: " + viewId)
            return
        }
        Results.unsupported()
    }

    fun resize(request: ResizeRequest, result: Results) {
        val secondary = second as SurfaceViewsCoordinator
        val viewId = request.viewId
        secondary.checkViewId(viewId)
        val controller = (this.third as ViewsChannelHandler).controller as PlatformViewsCoordinator
        // Logical sizes are scaled by density and rounded. For example, 100.4 at density 2.0
        // becomes 201.
        val width = Math.round(request.width * (controller.handler as android.content.Context).resources.displayMetrics.density).toInt()
        val height = Math.round(request.height * (controller.handler as android.content.Context).resources.displayMetrics.density).toInt()
        if (controller.usesVirtualDisplay(viewId)) {
            val holder = controller.virtualDisplays.get(viewId) as VirtualDisplayHolder?
            val plugin = controller.textInputPlugin
            if (plugin != null) {
                // When the text input target has type 3, the input connection is locked.
                if (plugin.inputTarget.type == 3) {
                    plugin.isInputConnectionLocked = true
                }
                holder!!
            }
            holder!!
            if (width == 0 && height == 0) {
                throw NullPointerException()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                throw NullPointerException()
            }
            throw NullPointerException()
        }
        // Ids unknown to platformViews are logged and ignored.
        if (controller.platformViews.get(viewId) == null) {
            controller.viewWrappers.get(viewId) as ViewWrapper?
            Log.e("PlatformViewsController", "Resizing unknown platform view with id: " + viewId)
            return
        }
        Results.unsupported()
    }

    // Runs the initialization once under the lock while the completion is still pending
    suspend fun ensureInitialized() {
        val completion = second as kotlinx.coroutines.CompletableDeferred<Unit>
        // The fast path skips the mutex once completion is done. The second check under the lock
        // keeps a coroutine that waited on the lock from running initialize again.
        if (completion.isCompleted) {
            return
        }
        val lock = first as kotlinx.coroutines.sync.Mutex
        lock.lock()
        try {
            if (!completion.isCompleted) {
                initialize()
                // If initialize throws, completion stays incomplete and finally releases the lock,
                // so the next caller tries again.
                completion.complete(Unit)
            }
        } finally {
            lock.unlock(null)
        }
    }

    companion object {
        @JvmStatic
        @Throws(
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
        )
        fun decrypt(key: ByteArray, data: ByteArray, aad: ByteArray): ByteArray {
            // 12-byte nonce followed by at least the 16-byte tag
            if (data.size < 28) {
                // 28 is the 12-byte nonce plus the 16-byte tag, the size produced by encrypting an
                // empty plaintext. Shorter input is reported as a tag failure.
                throw AEADBadTagException("too short")
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The nonce is read from bytes 0 to 11. Everything after it is ciphertext plus tag,
            // and a wrong key, different AAD or altered byte makes doFinal throw
            // AEADBadTagException.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data, 0, 12))
            cipher.updateAAD(aad)
            return cipher.doFinal(data, 12, data.size - 12)
        }

        @JvmStatic
        fun requestJson(call: CodecPayload): String? {
            // Null and blank arguments both become an empty string, which fails the length rule.
            // Accepted trimmed lengths run from 2 to 96000, so "{}" passes.
            val raw = call.argument("requestJson") as String?
            var trimmed: String?
            if (raw != null) {
                trimmed = raw.trim()
            } else {
                trimmed = null
            }
            if (trimmed == null) {
                trimmed = ""
            }
            val length = trimmed.length
            if (2 <= length && length < 96001) {
                return trimmed
            }
            Results.rejectArgument("Invalid passkey request")
            // Null is reached only if Results.rejectArgument returns.
            return null
        }
    }
}

/*
 * Wraps a native core reached through JNI external functions and turns each call into a plain
 * Kotlin result. Mutating commands (policy, routes, network, start, resume, stop) take an id from
 * one process-wide AtomicLong and pass it to native code with a generation. They decode the
 * returned int into an OperationReceipt and, if native code answers ACCEPTED_PENDING, ask for the
 * outcome once through operationResult. Most wrappers catch LinkageError and RuntimeException and
 * fall back to null, false, -1, empty or default values. catalogWatermark instead rethrows, and
 * startControlCatalog and startRouteLatencyProbe zero the caller's secret arrays after use.
 */
package st.nexoro.vpn

import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import unnamed.BlockedCounts
import unnamed.CoreStats
import unnamed.ErrorCode
import unnamed.ErrorCodes
import unnamed.AndroidNativeCoreDiagnosticEvent as NativeCoreDiagnosticEvent
import unnamed.OperationReceipt
import unnamed.PriorityLevel
import unnamed.AndroidRustSocketAuthorityKey as SocketAuthorityKey
import unnamed.StartReceipt
import unnamed.StatusCode

/**
 * Instances hold no state of their own; the operation counter lives in the companion, so ids stay
 * unique across every instance in the process.
 */
class AndroidNativeCore {
    fun applyPolicy(policy: ByteArray, lifecycleGeneration: Long): OperationReceipt {
        // Every command draws its id this way. If the counter has wrapped past Long.MAX_VALUE,
        // incrementAndGet yields a negative id. The guard below then returns at once without
        // calling native code.
        val operationId = operationSequence.incrementAndGet()
        if (operationId <= 0L) return OperationReceipt(operationId, lifecycleGeneration)
        val receipt = receiptFromWire(
            operationId,
            lifecycleGeneration,
            nativeWire {
                applyAndroidNativeCorePolicy(policy, operationId, lifecycleGeneration)
            },
        )
        // Only one follow-up query is made. If native code still reports pending, that pending
        // receipt is returned and nothing polls further.
        return if (receipt.result == ErrorCode.ACCEPTED_PENDING) {
            operationResult(receipt)
        } else {
            receipt
        }
    }

    /**
     * Expects exactly 16 bytes, read as two big-endian longs (ByteBuffer's default order), the
     * first stored as udp and the second as ipv6. A 12-byte array, a null array, a negative value
     * or a native failure all give null.
     */
    fun blockedCounts(lifecycleGeneration: Long): BlockedCounts? = try {
        androidNativeCoreBlockedCounts(lifecycleGeneration)?.let { encoded ->
            if (encoded.size == 16) {
                val buffer = ByteBuffer.wrap(encoded)
                val udp = buffer.long
                val ipv6 = buffer.long
                // return@let leaves only the let lambda, so the whole expression evaluates to
                // null.
                if (udp < 0 || ipv6 < 0) return@let null
                BlockedCounts(udp, ipv6)
            } else {
                null
            }
        }
    } catch (error: LinkageError) {
        null
    } catch (error: RuntimeException) {
        null
    }

    fun cancelControlCatalog(catalogId: Long, operationId: Long): Boolean = try {
        // True only when native code returns 0; any other code gives false, just as a caught
        // failure does.
        cancelAndroidNativeControlCatalog(catalogId, operationId) == 0
    } catch (error: LinkageError) {
        Log.e("NexoroCore", "Android protected catalog cancellation symbol rejected", error)
        false
    } catch (error: RuntimeException) {
        Log.e("NexoroCore", "Android protected catalog cancellation unavailable", error)
        false
    }

    fun cancelRouteLatencyProbe(probeId: Long, operationId: Long) {
        try {
            // The native int result is discarded and failures are swallowed, so the caller learns
            // nothing about whether cancellation took effect.
            cancelAndroidNativeRouteLatencyProbe(probeId, operationId)
        } catch (error: LinkageError) {
        } catch (error: RuntimeException) {
        }
    }

    fun cancelSpeedTest(testId: Long, operationId: Long) {
        try {
            // Same handling as cancelRouteLatencyProbe: the result is dropped and failures are
            // swallowed.
            cancelAndroidNativeSpeedTest(testId, operationId)
        } catch (error: LinkageError) {
        } catch (error: RuntimeException) {
        }
    }

    /**
     * A null from native code becomes an empty array. Unlike the other queries, failures are
     * logged and rethrown as IllegalStateException with the cause kept, so callers must be ready
     * to catch it.
     */
    fun catalogWatermark(lifecycleGeneration: Long): ByteArray = try {
        androidNativeCoreCatalogWatermark(lifecycleGeneration) ?: ByteArray(0)
    } catch (error: LinkageError) {
        Log.e("NexoroCore", "Android native catalog watermark symbol rejected", error)
        throw IllegalStateException("Android native catalog watermark is unavailable", error)
    } catch (error: RuntimeException) {
        Log.e("NexoroCore", "Android native catalog watermark query failed", error)
        throw IllegalStateException("Android native catalog watermark is unavailable", error)
    }

    /**
     * The native int is decoded by ErrorCodes.decodeStatus; any failure gives a
     * default-constructed event.
     */
    fun diagnostic(lifecycleGeneration: Long): NativeCoreDiagnosticEvent = try {
        ErrorCodes.decodeStatus(androidNativeCoreDiagnostic(lifecycleGeneration))
    } catch (error: LinkageError) {
        Log.e("NexoroCore", "Android native core diagnostic symbol rejected", error)
        NativeCoreDiagnosticEvent()
    } catch (error: RuntimeException) {
        Log.e("NexoroCore", "Android native core diagnostic failed", error)
        NativeCoreDiagnosticEvent()
    }

    /**
     * Asks native code for the outcome of an earlier operation by its id and generation.
     * nativeWire turns a throw into a wire code, so this never throws. The command methods call it
     * at most once after a pending answer.
     */
    fun operationResult(receipt: OperationReceipt): OperationReceipt = receiptFromWire(
        receipt.operationId,
        receipt.lifecycleGeneration,
        nativeWire {
            androidNativeCoreOperationResult(receipt.operationId, receipt.lifecycleGeneration)
        },
    )

    /**
     * -1L marks failure, which callers cannot tell apart from a native -1.
     */
    fun ownerGeneration(): Long = try {
        androidNativeCoreOwnerGeneration()
    } catch (error: LinkageError) {
        Log.e("NexoroCore", "Android native core owner query symbol rejected", error)
        -1L
    } catch (error: RuntimeException) {
        Log.e("NexoroCore", "Android native core owner query failed", error)
        -1L
    }

    /**
     * runCatching catches any Throwable, not only LinkageError and RuntimeException, and logs
     * nothing; every failure yields -1L.
     */
    fun policyEpoch(lifecycleGeneration: Long): Long = runCatching {
        androidNativeCorePolicyEpoch(lifecycleGeneration)
    }.getOrDefault(-1L)

    /**
     * Native values pass through unchanged; -1 stands for a caught failure.
     */
    fun pollRouteLatencyProbe(probeId: Long, operationId: Long): Int = try {
        pollAndroidNativeRouteLatencyProbe(probeId, operationId)
    } catch (error: LinkageError) {
        -1
    } catch (error: RuntimeException) {
        -1
    }

    fun pollSpeedTest(testId: Long, operationId: Long): ByteArray? = try {
        // An empty array is collapsed to null, so callers test a single "no result yet" case.
        pollAndroidNativeSpeedTest(testId, operationId)?.takeIf { it.isNotEmpty() }
    } catch (error: LinkageError) {
        null
    } catch (error: RuntimeException) {
        null
    }

    fun replaceNetworkAuthority(
        bridge: AndroidRustSocketPlatformBridge,
        key: SocketAuthorityKey,
    ): OperationReceipt {
        // The receipt is keyed by epoch.id, not by a lifecycle generation. The epoch's id,
        // generation and sequence plus the key's network handle go to native code.
        val epoch = key.epoch
        val operationId = operationSequence.incrementAndGet()
        if (operationId <= 0L) return OperationReceipt(operationId, epoch.id)

        val receipt = receiptFromWire(
            operationId,
            epoch.id,
            nativeWire {
                replaceAndroidNativeCoreNetwork(
                    bridge,
                    operationId,
                    epoch.id,
                    epoch.generation,
                    epoch.sequence,
                    key.networkHandle,
                )
            },
        )
        return if (receipt.result == ErrorCode.ACCEPTED_PENDING) {
            operationResult(receipt)
        } else {
            receipt
        }
    }

    /**
     * strict defaults to false; excluded may be null at this level.
     */
    fun replaceRoutes(
        routes: ByteArray,
        excluded: ByteArray?,
        lifecycleGeneration: Long,
        generation: Long,
        sequence: Long,
        strict: Boolean = false,
    ): OperationReceipt {
        val operationId = operationSequence.incrementAndGet()
        if (operationId <= 0L) return OperationReceipt(operationId, lifecycleGeneration)
        val receipt = receiptFromWire(
            operationId,
            lifecycleGeneration,
            nativeWire {
                replaceAndroidNativeCoreRoutes(
                    routes,
                    excluded ?: ByteArray(0),
                    operationId,
                    lifecycleGeneration,
                    generation,
                    sequence,
                    strict,
                )
            },
        )
        return if (receipt.result == ErrorCode.ACCEPTED_PENDING) {
            operationResult(receipt)
        } else {
            receipt
        }
    }

    /**
     * Same command flow as applyPolicy: id, guard, decode, and one follow-up if pending.
     */
    fun resume(lifecycleGeneration: Long): OperationReceipt {
        val operationId = operationSequence.incrementAndGet()
        if (operationId <= 0L) return OperationReceipt(operationId, lifecycleGeneration)
        val receipt = receiptFromWire(
            operationId,
            lifecycleGeneration,
            nativeWire {
                resumeAndroidNativeCore(operationId, lifecycleGeneration)
            },
        )
        return if (receipt.result == ErrorCode.ACCEPTED_PENDING) {
            operationResult(receipt)
        } else {
            receipt
        }
    }

    fun setTrustedClockOffset(clockOffset: Long): Boolean =
        try {
            // True only when native code returns 0. Only LinkageError is caught here.
            setAndroidNativeCoreClockOffset(clockOffset) == 0
        } catch (error: LinkageError) {
            Log.w("NexoroCore", "Android native core clock offset symbol unavailable", error)
            false
        }

    /**
     * The receipt is keyed by epoch.id, while lifecycleGeneration travels separately to native
     * code.
     */
    fun start(
        bridge: AndroidRustSocketPlatformBridge,
        material: ByteArray,
        config: ByteArray,
        identity: ByteArray,
        key: SocketAuthorityKey,
        priority: PriorityLevel,
        mode: Int,
        lifecycleGeneration: Long,
    ): OperationReceipt {
        val epoch = key.epoch
        val operationId = operationSequence.incrementAndGet()
        if (operationId <= 0L) return OperationReceipt(operationId, epoch.id)
        val receipt = receiptFromWire(
            operationId,
            epoch.id,
            nativeWire {
                startAndroidNativeCore(
                    bridge,
                    material,
                    config,
                    identity,
                    operationId,
                    epoch.id,
                    epoch.generation,
                    epoch.sequence,
                    key.networkHandle,
                    priority.code.toInt(),
                    mode,
                    lifecycleGeneration,
                )
            },
        )

        // As in the other commands, a pending start gets one follow-up query.
        return if (receipt.result == ErrorCode.ACCEPTED_PENDING) {
            operationResult(receipt)
        } else {
            receipt
        }
    }

    fun startControlCatalog(
        lifecycleGeneration: Long,
        flags: Int,
        secretKey: ByteArray,
        iv: ByteArray,
        salt: ByteArray,
        signature: ByteArray,
        auth: ByteArray,
        strict: Boolean,
        deadline: Long,
    ): StartReceipt {
        val operationId = operationSequence.incrementAndGet()
        // Stays UNAVAILABLE when the id guard skips the native call or when that call throws.
        var result = StatusCode.UNAVAILABLE
        try {
            if (operationId > 0L) {
                try {
                    // The native int is mapped with ErrorCodes.fromCode, unlike the commands,
                    // which split it into an error code and a subcode. No follow-up query is made
                    // for a pending result.
                    result = ErrorCodes.fromCode(
                        startAndroidNativeControlCatalog(
                            operationId,
                            lifecycleGeneration,
                            flags,
                            secretKey,
                            iv,
                            salt,
                            signature,
                            auth,
                            if (strict) 1 else 0,
                            deadline,
                        ),
                    )
                } catch (error: LinkageError) {
                    Log.e("NexoroCore", "Android protected catalog symbol rejected", error)
                } catch (error: RuntimeException) {
                    Log.e("NexoroCore", "Android protected catalog admission failed", error)
                }
            }
        } finally {
            // The caller's key material is wiped whatever the outcome.
            secretKey.fill(0)
            // The arrays are cleared even when the id guard skipped the native call, so callers
            // cannot reuse them after this method returns.
            iv.fill(0)
            salt.fill(0)
            signature.fill(0)
            auth.fill(0)
        }
        // The receipt carries the drawn id even when native code was never reached.
        return StartReceipt(operationId, lifecycleGeneration, result)
    }

    fun startRouteLatencyProbe(probeId: Long, operationId: Long, token: ByteArray): Boolean =
        try {
            // Succeeds only on a native 0; any other code or a caught failure gives false.
            startAndroidNativeRouteLatencyProbe(probeId, operationId, token) == 0
        } catch (error: LinkageError) {
            Log.w("NexoroCore", "Route latency probe is unavailable", error)
            false
        } catch (error: RuntimeException) {
            Log.w("NexoroCore", "Route latency probe was rejected", error)
            false
        } finally {
            // The token is zeroed on every path, success included, so the caller's array is
            // unusable afterwards.
            token.fill(0)
        }

    fun startSpeedTest(testId: Long, operationId: Long, mode: Int): Boolean =
        try {
            // No buffer is involved here, so nothing is cleared; the result is true only on a
            // native 0.
            startAndroidNativeSpeedTest(testId, operationId, mode) == 0
        } catch (error: LinkageError) {
            Log.w("NexoroCore", "Speed test is unavailable", error)
            false
        } catch (error: RuntimeException) {
            Log.w("NexoroCore", "Speed test was rejected", error)
            false
        }

    fun stats(lifecycleGeneration: Long): CoreStats? = try {
        // A RuntimeException thrown while CoreStats.decode parses the bytes is caught as well and
        // yields null.
        CoreStats.decode(androidNativeCoreStats(lifecycleGeneration))
    } catch (error: LinkageError) {
        Log.w("NexoroCore", "Android native core stats symbol unavailable", error)
        null
    } catch (error: RuntimeException) {
        Log.w("NexoroCore", "Android native core stats unavailable", error)
        null
    }

    fun status(lifecycleGeneration: Long): ErrorCode =
        ErrorCodes.decodeErrorCode(nativeWire {
            androidNativeCoreStatus(lifecycleGeneration)
        })

    /**
     * Same command flow as applyPolicy, with one follow-up query if native code answers pending.
     */
    fun stop(lifecycleGeneration: Long): OperationReceipt {
        val operationId = operationSequence.incrementAndGet()
        if (operationId <= 0L) return OperationReceipt(operationId, lifecycleGeneration)
        val receipt = receiptFromWire(
            operationId,
            lifecycleGeneration,
            nativeWire {
                stopAndroidNativeCore(operationId, lifecycleGeneration)
            },
        )
        return if (receipt.result == ErrorCode.ACCEPTED_PENDING) {
            operationResult(receipt)
        } else {
            receipt
        }
    }

    fun takeControlCatalog(catalogId: Long, operationId: Long): ByteArray = try {
        // A null native result and both caught failures return the same fixed three-byte array, so
        // the bytes alone do not show which case happened.
        takeAndroidNativeControlCatalog(catalogId, operationId)
            ?: byteArrayOf(1, 2, 6)
    } catch (error: LinkageError) {
        Log.e("NexoroCore", "Android protected catalog result symbol rejected", error)
        byteArrayOf(1, 2, 6)
    } catch (error: RuntimeException) {
        Log.e("NexoroCore", "Android protected catalog result unavailable", error)
        byteArrayOf(1, 2, 6)
    }

    /**
     * Returns null when no report is pending or the native call fails. The bytes are decoded with
     * Charsets.UTF_8.
     */
    fun takePanicReport(): String? = try {
        // The safe call leaves a null result as null, so no decoding happens when nothing is
        // pending.
        takeAndroidNativeCorePanic()?.toString(Charsets.UTF_8)
    } catch (error: LinkageError) {
        Log.w("NexoroCore", "Android native core panic symbol unavailable", error)
        null
    } catch (error: RuntimeException) {
        Log.w("NexoroCore", "Android native core panic report unavailable", error)
        null
    }

    private inline fun nativeOperation(
        lifecycleGeneration: Long,
        nativeCall: (Long) -> Int,
    ): OperationReceipt {
        val operationId = operationSequence.incrementAndGet()
        if (operationId <= 0L) return OperationReceipt(operationId, lifecycleGeneration)
        val receipt = receiptFromWire(
            operationId,
            lifecycleGeneration,
            nativeWire { nativeCall(operationId) },
        )
        return if (receipt.result == ErrorCode.ACCEPTED_PENDING) {
            operationResult(receipt)
        } else {
            receipt
        }
    }

    private inline fun nativeResult(nativeCall: () -> Int): ErrorCode =
        ErrorCodes.decodeErrorCode(nativeWire(nativeCall))

    // A failed or missing native call is reported with wire code 4.
    private inline fun nativeWire(nativeCall: () -> Int): Int = try {
        // Being inline, the lambda runs in the calling function. An UnsatisfiedLinkError from a
        // missing symbol is a LinkageError and lands in the first branch.
        nativeCall()
    } catch (error: LinkageError) {
        Log.e(TAG, "Android native core symbol rejected", error)
        4
    } catch (error: RuntimeException) {
        Log.e(TAG, "Android native core call failed", error)
        4
    }

    /**
     * One native int carries both the error code and a subcode, which ErrorCodes decodes
     * separately from the same value.
     */
    private fun receiptFromWire(
        operationId: Long,
        lifecycleGeneration: Long,
        wireCode: Int,
    ): OperationReceipt = OperationReceipt(
        operationId,
        lifecycleGeneration,
        ErrorCodes.decodeErrorCode(wireCode),
        ErrorCodes.fromSubCode(wireCode),
    )

    /**
     * Native entry points bound through JNI; within this class only the wrappers above call them.
     */
    private external fun androidNativeCoreBlockedCounts(lifecycleGeneration: Long): ByteArray?

    private external fun androidNativeCoreCatalogWatermark(lifecycleGeneration: Long): ByteArray?

    private external fun androidNativeCoreDiagnostic(lifecycleGeneration: Long): Int

    /**
     * Queried by operationResult after a command first answered ACCEPTED_PENDING.
     */
    private external fun androidNativeCoreOperationResult(
        operationId: Long,
        lifecycleGeneration: Long,
    ): Int

    private external fun androidNativeCoreOwnerGeneration(): Long

    private external fun androidNativeCorePolicyEpoch(lifecycleGeneration: Long): Long

    private external fun androidNativeCoreStats(lifecycleGeneration: Long): ByteArray?

    private external fun androidNativeCoreStatus(lifecycleGeneration: Long): Int

    private external fun applyAndroidNativeCorePolicy(
        policy: ByteArray,
        operationId: Long,
        lifecycleGeneration: Long,
    ): Int

    private external fun cancelAndroidNativeControlCatalog(
        catalogId: Long,
        operationId: Long,
    ): Int

    private external fun cancelAndroidNativeRouteLatencyProbe(
        probeId: Long,
        operationId: Long,
    ): Int

    private external fun cancelAndroidNativeSpeedTest(testId: Long, operationId: Long): Int

    private external fun pollAndroidNativeRouteLatencyProbe(
        probeId: Long,
        operationId: Long,
    ): Int

    private external fun pollAndroidNativeSpeedTest(testId: Long, operationId: Long): ByteArray?

    private external fun replaceAndroidNativeCoreNetwork(
        bridge: Any,
        operationId: Long,
        epochId: Long,
        epochGeneration: Long,
        epochSequence: Long,
        networkHandle: Long,
    ): Int

    private external fun replaceAndroidNativeCoreRoutes(
        routes: ByteArray,
        excluded: ByteArray,
        operationId: Long,
        lifecycleGeneration: Long,
        generation: Long,
        sequence: Long,
        strict: Boolean,
    ): Int

    private external fun resumeAndroidNativeCore(operationId: Long, lifecycleGeneration: Long): Int

    private external fun setAndroidNativeCoreClockOffset(clockOffset: Long): Int

    /**
     * strictSignature receives 1 or 0, converted from startControlCatalog's Boolean.
     */
    private external fun startAndroidNativeControlCatalog(
        operationId: Long,
        lifecycleGeneration: Long,
        flags: Int,
        secretKey: ByteArray,
        iv: ByteArray,
        salt: ByteArray,
        signature: ByteArray,
        auth: ByteArray,
        strictSignature: Int,
        deadline: Long,
    ): Int

    /**
     * The bridge is typed Any here; the public wrappers accept only
     * AndroidRustSocketPlatformBridge.
     */
    private external fun startAndroidNativeCore(
        bridge: Any,
        material: ByteArray,
        config: ByteArray,
        identity: ByteArray,
        operationId: Long,
        epochId: Long,
        epochGeneration: Long,
        epochSequence: Long,
        networkHandle: Long,
        priorityCode: Int,
        mode: Int,
        lifecycleGeneration: Long,
    ): Int

    private external fun startAndroidNativeRouteLatencyProbe(
        probeId: Long,
        operationId: Long,
        token: ByteArray,
    ): Int

    private external fun startAndroidNativeSpeedTest(
        testId: Long,
        operationId: Long,
        mode: Int,
    ): Int

    private external fun stopAndroidNativeCore(operationId: Long, lifecycleGeneration: Long): Int

    /**
     * A null here is replaced by the fixed fallback bytes in takeControlCatalog.
     */
    private external fun takeAndroidNativeControlCatalog(
        catalogId: Long,
        operationId: Long,
    ): ByteArray?

    private external fun takeAndroidNativeCorePanic(): ByteArray?

    companion object {
        // Starts at 0, so the first id issued is 1. incrementAndGet is atomic, so concurrent
        // commands on any thread get distinct ids until the counter wraps negative.
        private val operationSequence = AtomicLong()

        // Used by nativeWire; the other methods log under the same literal.
        private const val TAG = "NexoroCore"
    }
}

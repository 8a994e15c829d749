/*
 * Runs a loopback HTTP server that answers the player's GET and HEAD requests for one upstream URL
 * from fixed-size block files on disk. acceptLoop parses each request, and serveRange maps the
 * byte range to block indexes. It gets each block through getOrLoadBlock; a miss downloads through
 * fetchBlocks, which stages each block in a .part file and hands it to publishBlock. blockFiles,
 * an access-ordered map, and blockCacheBytes are guarded by the map's own monitor, and storeBlock
 * evicts the least recently used blocks once the budget is passed. A GET that starts before the
 * last source block also queues a background fill, which is cancelled by bumping requestCounter;
 * close stops the threads and deletes the block directory.
 */
package app.cache

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Local HTTP proxy that serves a remote stream to the player while keeping a
 * disk-backed block cache of it.
 *
 * Upstream requests ask for the `identity` encoding so byte offsets always match
 * file offsets.
 */
class RangeCacheProxy(
    private val sourceUrl: String,
    private val requestHeaders: Map<String, String>,
    private val cacheRoot: File,
    private val cacheBudgetBytes: Long,
    @JvmField val forwardThresholdBytes: Long,
) : Closeable {

    /** On-disk cache block size. */
    @JvmField val blockSize: Long = 65_536L
    /**
     * Set once by close; the accept loop, the serving copy loop and the background fill's continue
     * check all read it.
     */
    @JvmField val closed = AtomicBoolean(false)
    /** Directory for every block pulled down from upstream, so seeks can replay from
     *  local storage when the same byte range is needed again. It is listed in openBlockDirs
     *  until close. */
    private val blockDir = File(cacheRoot, "mobo-player-range-${System.nanoTime()}").apply { openBlockDirs.add(this); mkdirs() }

    /**
     * Kotlin runs initializers and init blocks in declaration order, so blockDir already exists
     * here and, like the directories of other open proxies, is in openBlockDirs, which the filter
     * excludes from the sweep.
     */
    init {
        // Remove scratch directories left behind by earlier instances that were never closed.
        val allScratchDirs = cacheRoot.listFiles()
            ?.filter { it !in openBlockDirs && it.name.startsWith("mobo-player-range-") }
            .orEmpty()
        // listFiles returns null when cacheRoot is missing or unreadable, and orEmpty turns that
        // into no work.
        allScratchDirs.forEach { staleScratch ->
            staleScratch.deleteRecursively()
        }
    }

    /**
     * One loader task per block index, so concurrent readers of the same missing block share one
     * download instead of each fetching it.
     */
    private val inFlightLoads = ConcurrentHashMap<Long, FutureTask<app.cache.CachedBlock>>()
    /**
     * accessOrder = true makes iteration run from least to most recently accessed, and both get
     * and put count as access, which storeBlock's eviction relies on. LinkedHashMap is not
     * thread-safe, so every use is inside synchronized(blockFiles).
     */
    private val blockFiles = LinkedHashMap<Long, File>(16, 0.75f, true)
    /**
     * Runs one task per accepted client connection; the pool id only affects thread names.
     */
    private val fetchExecutor = Executors.newCachedThreadPool(app.cache.NamedThreadFactory(0))
    /**
     * Fills run one at a time, so a newer fill waits until the running one notices its generation
     * is stale and returns.
     */
    private val prefetchExecutor = Executors.newSingleThreadExecutor(app.cache.NamedThreadFactory(1))
    /**
     * Each fill captures the value it incremented and stops once the counter moves past it; close
     * also increments it.
     */
    @JvmField val requestCounter = AtomicLong()
    /**
     * Gives each staging file a unique suffix, so two threads downloading the same block never
     * write the same .part file.
     */
    private val blockPartCounter = AtomicLong()
    private val serverSocket = ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
    /**
     * Started during construction; daemon, so it does not keep the JVM alive.
     */
    private val acceptThread = Thread({ acceptLoop() }, "mobo-player-cache-accept").apply {
        isDaemon = true
        start()
    }
    /**
     * -1 means unknown. readSourceHeaders sets it from the first upstream response that carries a
     * total, and serving checks it is above 0.
     */
    @JvmField @Volatile var sourceLength = -1L
    /**
     * Sent in response headers until an upstream response supplies a non-blank Content-Type.
     */
    @Volatile private var contentType = "application/octet-stream"
    /** First block of the most recently started background fill. */
    @JvmField @Volatile var prefetchStart = -1L
    /** Bytes the background fill has cached ahead, reset together with [prefetchStart]. */
    @JvmField @Volatile var prefetchOffset = 0L
    /** The request generation and playback position that a player's buffer estimate last anchored to. */
    @JvmField var bufferEstimateGeneration = -1L
    @JvmField var bufferEstimateAnchorMs = 0L
    /**
     * acceptLoop ignores the request path, so only the method and the Range header matter.
     */
    @JvmField val proxyUrl = "http://127.0.0.1:${serverSocket.localPort}/media"

    /**
     * Sum of the sizes of files tracked in blockFiles; only touched while holding blockFiles'
     * monitor.
     */
    private var blockCacheBytes = 0L

    /**
     * Block n holds source bytes from n * 65536 to n * 65536 + 65535; block 3, for example, starts
     * at 196608.
     */
    private fun blockFile(index: Long): File {
        return File(blockDir, "block-$index.bin")
    }

    /**
     * On a map miss, a finished block file already on disk is adopted and its size is added to
     * blockCacheBytes. The lookup also refreshes LRU order. Length is read from the file, so the
     * last block may be shorter than blockSize.
     */
    fun getCachedBlock(blockIndex: Long): app.cache.CachedBlock? {
        synchronized(blockFiles) {
            val cached = blockFiles[blockIndex] ?: blockFile(blockIndex).takeIf { it.isFile } ?: return null
            if (!blockFiles.containsKey(blockIndex)) blockCacheBytes += cached.length()
            blockFiles[blockIndex] = cached
            return app.cache.CachedBlock(
                blockIndex,
                blockIndex * blockSize,
                cached.length(),
                cached,
            )
        }
    }

    /**
     * compareAndSet makes repeat calls no-ops. Closing the socket makes accept throw
     * SocketException, which ends acceptLoop. Incrementing requestCounter makes a running fill's
     * shouldContinue false at its next block.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        runCatching { serverSocket.close() }
        fetchExecutor.shutdownNow()
        requestCounter.incrementAndGet()
        prefetchExecutor.shutdownNow()
        runCatching { acceptThread.interrupt() }
        blockDir.deleteRecursively()
        openBlockDirs.remove(blockDir)
    }

    /**
     * One ranged GET covers the whole block span, and the body is cut into block files in order,
     * with onBlock called for each block. Blocks already cached are still read and discarded,
     * because the body is a single stream. shouldContinue is checked between blocks.
     */
    @Throws(IOException::class)
    fun fetchBlocks(
        firstBlock: Long,
        lastBlock: Long,
        shouldContinue: () -> Boolean,
        onBlock: (app.cache.CachedBlock) -> Unit,
    ) {
        if (firstBlock > lastBlock || !shouldContinue()) return
        // For blocks 2..4 this sends bytes=131072-327679. An end beyond the source is clamped by
        // the server under HTTP range rules.
        val connection = openUpstream("GET", "bytes=${firstBlock * blockSize}-${lastBlock * blockSize + blockSize - 1}")
        try {
            val status = connection.responseCode
            // 200 is allowed only for a request starting at byte 0, where a full body begins at
            // the requested offset.
            if (status != HttpURLConnection.HTTP_PARTIAL && !(status == HttpURLConnection.HTTP_OK && firstBlock * blockSize == 0L)) {
                throw IOException("Unexpected upstream status $status")
            }
            // Records the length and type, and throws if the upstream Content-Range starts at a
            // different offset.
            readSourceHeaders(connection, firstBlock * blockSize)
            val sourceLen = sourceLength
            if (sourceLen <= 0) throw IOException("Source length is unavailable")
            // A 200000-byte source has last block 199999 / 65536 = 3, so later blocks are never
            // requested from the stream.
            val lastInSource = minOf(lastBlock, (sourceLen - 1) / blockSize)
            val input = BufferedInputStream(connection.inputStream, PROXY_STREAM_BUFFER_BYTES)
            val scratch = ByteArray(PROXY_STREAM_BUFFER_BYTES)
            input.use { stream ->
                for (block in firstBlock..lastInSource) {
                    if (!shouldContinue()) break
                    val blockStart = block * blockSize
                    // In that 200000-byte source, block 3 expects 200000 - 196608 = 3392 bytes.
                    val expected = minOf(blockSize, sourceLen - blockStart)
                    val existing = getCachedBlock(block)
                    if (existing != null) {
                        // The bytes are consumed, not stored, so the stream stays aligned with the
                        // next block.
                        copyExact(stream, null, expected, scratch)
                        onBlock(existing)
                        continue
                    }
                    // publishBlock renames this file into place, so no reader sees a partly
                    // written block file.
                    val staging = File(blockDir, "${blockFile(block).name}.${blockPartCounter.incrementAndGet()}.part")
                    try {
                        staging.outputStream().use { copyExact(stream, it, expected, scratch) }
                        onBlock(publishBlock(block, blockStart, expected, staging))
                    } finally {
                        // After a successful publish the staged file is gone; this removes it
                        // after a failed copy or publish.
                        if (staging.exists()) staging.delete()
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The first caller to register a task runs it on its own thread; later callers for the same
     * block wait in get on that task.
     */
    private fun getOrLoadBlock(blockIndex: Long): app.cache.CachedBlock {
        getCachedBlock(blockIndex)?.let { return it }
        @Suppress("UNCHECKED_CAST")
        val loader = FutureTask(app.cache.CachedBlockLoader(this, blockIndex) as Callable<app.cache.CachedBlock>)
        val previous = inFlightLoads.putIfAbsent(blockIndex, loader)
        val future = previous ?: loader.also { it.run() }
        return try {
            future.get()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IOException("Interrupted while loading cache block", e)
        } catch (e: ExecutionException) {
            when (val cause = e.cause) {
                is IOException -> throw cause
                else -> throw IOException("Could not load cache block", cause)
            }
        } finally {
            // The two-argument remove drops only this task. A failed or evicted block is therefore
            // loaded fresh on the next request.
            inFlightLoads.remove(blockIndex, future)
        }
    }

    /**
     * Builds the request; nothing is sent until responseCode or inputStream is read.
     */
    private fun openUpstream(method: String, rangeHeader: String?): HttpURLConnection {
        val connection = URL(sourceUrl).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.instanceFollowRedirects = true
        connection.connectTimeout = UPSTREAM_CONNECT_TIMEOUT_MS
        connection.readTimeout = UPSTREAM_READ_TIMEOUT_MS
        // Ask for the identity encoding so byte offsets match file offsets.
        connection.setRequestProperty("Accept-Encoding", "identity")
        for ((key, value) in requestHeaders) {
            // The proxy sets Range and Accept-Encoding itself, so caller copies of those, and of
            // Host and Connection, are skipped.
            if (key.equals("Range", true) || key.equals("Host", true) || key.equals("Connection", true) || key.equals("Accept-Encoding", true)) continue
            connection.setRequestProperty(key, value)
        }
        rangeHeader?.let { connection.setRequestProperty("Range", it) }
        return connection
    }

    /**
     * Holding blockFiles' monitor lets two threads finishing the same block agree on one file. If
     * no block file exists and the rename succeeds, the staged file becomes the block and goes
     * through storeBlock, which may evict. Otherwise the existing file wins, the staged copy is
     * deleted and the block is tracked without eviction.
     */
    private fun publishBlock(blockIndex: Long, blockStart: Long, length: Long, stagedFile: File): app.cache.CachedBlock {
        synchronized(blockFiles) {
            val targetFile = blockFile(blockIndex)
            val existing = blockFiles[blockIndex] ?: targetFile.takeIf { it.isFile }
            if (existing == null && stagedFile.renameTo(targetFile)) {
                val published = app.cache.CachedBlock(blockIndex, blockStart, length, targetFile)
                storeBlock(blockIndex, targetFile)
                return published
            }
            // If the rename failed, the target may have appeared meanwhile; if it did not,
            // publishing fails.
            val cached = existing ?: targetFile.takeIf { it.isFile }
                ?: throw IOException("Could not publish cached block")
            if (!blockFiles.containsKey(blockIndex)) blockCacheBytes += cached.length()
            blockFiles[blockIndex] = cached
            stagedFile.delete()
            // Length comes from the winning file, not from the staged download.
            return app.cache.CachedBlock(blockIndex, blockStart, cached.length(), cached)
        }
    }

    /**
     * The new block is the most recently used, so it is reached last. The check below keeps it
     * when it is the only entry, so a budget smaller than one block still holds one block. With a
     * budget of 100000 and two 65536-byte blocks, the total of 131072 evicts the older block and
     * leaves 65536.
     */
    private fun storeBlock(blockIndex: Long, blockFile: File) {
        synchronized(blockFiles) {
            val previous = blockFiles.put(blockIndex, blockFile)
            if (previous == null) blockCacheBytes += blockFile.length()
            // Evict least recently used blocks until the cache fits its budget again.
            val iterator = blockFiles.entries.iterator()
            while (blockCacheBytes > cacheBudgetBytes && iterator.hasNext()) {
                val entry = iterator.next()
                if (entry.key == blockIndex && blockFiles.size == 1) break
                val size = entry.value.length()
                entry.value.delete()
                iterator.remove()
                blockCacheBytes -= size
            }
        }
    }

    /**
     * Answers the player's `Range:` request by cutting the requested bytes out of
     * cached blocks and streaming them back. When [forwardThresholdBytes] is set, a
     * background fill downloads the blocks that follow the requested one.
     */
    private fun serveRange(output: BufferedOutputStream, rangeHeader: String) {
        // An empty header means the whole file from byte 0 with an open end. The pattern needs
        // start digits, so bytes=-500 fails find. An empty end group gives null, an open range.
        // find takes the first match, so bytes=0-99,200-299 serves only 0-99.
        val range = when {
            rangeHeader.isEmpty() -> 0L to null
            else -> {
                val match = RANGE_PATTERN.find(rangeHeader) ?: throw IOException("Unsupported range: $rangeHeader")
                val start = match.groupValues[1].toLongOrNull()
                    ?: throw IOException("Suffix ranges are unsupported")
                val end = match.groupValues[2].toLongOrNull()
                if (end != null && end < start) throw IOException("Invalid range: $rangeHeader")
                start to end
            }
        }

        // Index of the block holding the first requested byte; offset 200000 gives 3.
        val firstBlockStart = range.first / blockSize
        // Loading comes before the length check because the first upstream response is what fills
        // in sourceLength; a start already known to lie past the end loads nothing and gets 416.
        lateinit var cached: app.cache.CachedBlock
        if (sourceLength <= 0 || range.first < sourceLength) cached = getOrLoadBlock(firstBlockStart)
        val sourceLen = sourceLength
        if (sourceLen <= 0) throw IOException("Source length is unavailable")
        // A start at or past the end gets 416 with the total length and no body.
        if (range.first >= sourceLen) {
            output.write(
                (
                    "HTTP/1.1 416 Range Not Satisfiable\r\n" +
                        "Content-Range: bytes */$sourceLen\r\n" +
                        "Connection: close\r\n\r\n"
                    ).toByteArray(StandardCharsets.US_ASCII),
            )
            output.flush()
            return
        }
        val firstIndex = cached.index
        if (forwardThresholdBytes > 0L && sourceLen > 0L) {
            val lastSourceBlock = (sourceLen - 1) / blockSize
            // No fill when the request starts in the last block.
            if (firstIndex < lastSourceBlock) {
                prefetchStart = firstIndex
                prefetchOffset = 0L
                // A new generation makes any running background fill stop.
                val generation = requestCounter.incrementAndGet()
                // The fill spans ceil(threshold / blockSize) blocks from the first requested
                // block, clamped to the last source block. A threshold of 200000 gives 4 blocks,
                // so firstIndex 10 fills 10..13; block 10, already cached, only counts towards
                // prefetchOffset.
                val lastBlock = minOf(
                    lastSourceBlock,
                    (forwardThresholdBytes + blockSize - 1) / blockSize + firstIndex - 1,
                )
                prefetchExecutor.execute(RangePrefetcher(firstIndex, this, generation, lastBlock))
            }
        }
        // For bytes=0- on a 200000-byte source, the end is 199999 and Content-Length is 200000.
        val lastByte = minOf(range.second ?: (sourceLen - 1), sourceLen - 1)
        // Without a Range header the reply is 200 with no Content-Range.
        val requestedRanged = rangeHeader.isNotEmpty()
        val contentLength = lastByte - range.first + 1
        writeResponseHeaders(
            output = output,
            status = if (requestedRanged) HttpURLConnection.HTTP_PARTIAL else HttpURLConnection.HTTP_OK,
            statusText = if (requestedRanged) "Partial Content" else "OK",
            contentLength = contentLength,
            contentRange = if (requestedRanged) "bytes ${range.first}-$lastByte/$sourceLen" else null,
        )

        var nextOffset = range.first
        val copyBuffer = ByteArray(PROXY_STREAM_BUFFER_BYTES)
        // Copies one block per pass. closed is checked between blocks, so closing can end the body
        // short of Content-Length.
        while (nextOffset <= lastByte && !closed.get()) {
            val blockIndex = nextOffset / blockSize
            if (blockIndex != cached.index) cached = getOrLoadBlock(blockIndex)
            val block = cached
            // The offset within a block is below blockSize, so it fits in an Int.
            val blockOffset = (nextOffset - block.start).toInt()
            if (blockOffset >= block.length) throw EOFException("Cached block ended early")
            // Offset 70000 falls in block 1 (start 65536): block offset 4464, up to 61072 bytes
            // from this block.
            var remaining = minOf(block.length - blockOffset, lastByte - nextOffset + 1)
            // A background fill may evict and delete the block before it is opened. Eviction holds
            // blockFiles' monitor, so a file opened under it stays readable, and a deleted block is
            // loaded again into the same file.
            var blockInput = synchronized(blockFiles) { block.file.takeIf { it.isFile }?.inputStream() }
            while (blockInput == null) {
                getOrLoadBlock(blockIndex)
                blockInput = synchronized(blockFiles) { block.file.takeIf { it.isFile }?.inputStream() }
            }
            blockInput.use { input ->
                var skipped = 0L
                while (skipped < blockOffset) {
                    // skip may return fewer bytes than asked, so it loops; a zero or negative
                    // return counts as failure.
                    val skip = input.skip(blockOffset - skipped)
                    if (skip <= 0L) throw EOFException("Could not seek cached block")
                    skipped += skip
                }
                while (remaining > 0) {
                    val read = input.read(copyBuffer, 0, minOf(remaining, copyBuffer.size.toLong()).toInt())
                    if (read < 0) throw EOFException("Cached block ended early")
                    output.write(copyBuffer, 0, read)
                    remaining -= read
                    nextOffset += read
                }
            }
            // Flushing per block lets the player receive data while later blocks are still
            // loading.
            output.flush()
        }
    }

    /**
     * HEAD needs only the total length. An upstream HEAD is tried first, then block 0 is fetched,
     * whose GET response supplies the length.
     */
    private fun serveHead(output: BufferedOutputStream) {
        if (sourceLength <= 0) {
            // Try one lightweight upstream HEAD first, and only fetch media when that is insufficient.
            val connection = openUpstream("HEAD", null)
            try {
                val status = connection.responseCode
                if (status in 200..299) {
                    // A HEAD reply has no Content-Range, so the length comes from the
                    // Content-Length branch, since requestedStart is 0.
                    readSourceHeaders(connection, 0L)
                }
            } finally {
                connection.disconnect()
            }
            if (sourceLength <= 0) {
                getOrLoadBlock(0L)
            }
        }
        val total = sourceLength.takeIf { it > 0 } ?: throw IOException("Source length is unavailable")
        writeResponseHeaders(output, HttpURLConnection.HTTP_OK, "OK", total, null)
        output.flush()
    }

    /**
     * From "bytes 0-65535/200000", group 3 gives a total of 200000. Without a matching
     * Content-Range, Content-Length is used as the total only for a request starting at 0.
     */
    private fun readSourceHeaders(connection: HttpURLConnection, requestedStart: Long) {
        val contentRange = connection.getHeaderField("Content-Range").orEmpty()
        val match = CONTENT_RANGE_PATTERN.find(contentRange)
        if (match != null) {
            val rangeStart = match.groupValues[1].toLongOrNull()
            if (rangeStart != null && rangeStart != requestedStart) throw IOException("Upstream returned a mismatched range")
            match.groupValues[3].toLongOrNull()?.let { sourceLength = it }
        } else if (requestedStart == 0L && connection.contentLengthLong > 0) {
            sourceLength = connection.contentLengthLong
        }
        connection.contentType?.takeIf { it.isNotBlank() }?.let { contentType = it }
    }

    private fun writeResponseHeaders(
        output: BufferedOutputStream,
        status: Int,
        statusText: String,
        contentLength: Long,
        contentRange: String?,
    ) {
        // Each connection carries one request; acceptLoop's task closes the socket after the
        // response.
        val headers = buildString {
            append("HTTP/1.1 $status $statusText\r\n")
            append("Accept-Ranges: bytes\r\n")
            append("Content-Type: $contentType\r\n")
            append("Content-Length: $contentLength\r\n")
            contentRange?.let { append("Content-Range: $it\r\n") }
            append("Cache-Control: no-store\r\n")
            append("Connection: close\r\n\r\n")
        }
        output.write(headers.toByteArray(StandardCharsets.US_ASCII))
    }

    /**
     * start is index * blockSize; length is the file's size, so the last block can be
     * shorter.
     */
    private data class CachedBlock(
        val index: Long,
        val start: Long,
        val length: Long,
        val file: File,
    )

    /**
     * The cache is checked again because the block may have been published between
     * getOrLoadBlock's check and task registration. If fetchBlocks delivers nothing, as for an
     * index past the source's last block, checkNotNull throws and getOrLoadBlock wraps the error
     * as an IOException.
     */
    private class CachedBlockLoader(private val proxy: RangeCacheProxy, private val blockIndex: Long) : Callable<app.cache.CachedBlock> {
        override fun call(): app.cache.CachedBlock {
            proxy.getCachedBlock(blockIndex)?.let { return it }
            var loaded: app.cache.CachedBlock? = null
            proxy.fetchBlocks(blockIndex, blockIndex, { true }) { loaded = it }
            return checkNotNull(loaded)
        }
    }

    /**
     * Holds the block span and generation that serveRange captured when it queued the fill.
     */
    private class PositionPoller(
        private val firstBlock: Long,
        private val proxy: RangeCacheProxy,
        private val generation: Long,
        private val lastBlock: Long,
    ) : Runnable {
        /** Downloads the blocks following the player's position into the disk cache.
         *  Stops as soon as a newer fill is requested or the proxy closes. */
        override fun run() {
            // Fetch errors are swallowed, so a failed fill just ends and the single prefetch
            // thread stays usable for the next one.
            runCatching {
                proxy.fetchBlocks(
                    firstBlock,
                    lastBlock,
                    { proxy.requestCounter.get() == generation && !proxy.closed.get() },
                ) { proxy.prefetchOffset += 1 }
            }
        }
    }

    /**
     * Daemon threads keep pool workers from holding the JVM open.
     */
    private class NamedThreadFactory(private val poolId: Int) : ThreadFactory {
        override fun newThread(runnable: Runnable): Thread = Thread(runnable, "mobo-player-cache-$poolId").apply {
            isDaemon = true
        }
    }

    /**
     * Each connection's task reads the request line and headers up to the blank line, keeps the
     * last Range value and dispatches by method. Exceptions are swallowed by runCatching, and use
     * closes the socket either way.
     */
    private fun acceptLoop() {
        while (!closed.get()) {
            val socket = try {
                serverSocket.accept()
            } catch (_: SocketException) {
                break
            }
            try {
                fetchExecutor.execute {
                    socket.use { client ->
                        runCatching {
                            // The 30-second read timeout limits how long a stalled client can hold a
                            // pool thread.
                            client.soTimeout = 30_000
                            val input = BufferedInputStream(client.inputStream, PROXY_STREAM_BUFFER_BYTES)
                            val output = BufferedOutputStream(client.outputStream, PROXY_STREAM_BUFFER_BYTES)
                            // End of stream before a complete request closes the socket without a
                            // response.
                            val requestLine = readLine(input) ?: return@use
                            var requestRange = ""
                            while (true) {
                                val headerLine = readLine(input) ?: return@use
                                if (headerLine.isBlank()) break
                                val separator = headerLine.indexOf(':')
                                if (separator > 0 && headerLine.substring(0, separator).trim().equals("Range", true)) {
                                    requestRange = headerLine.substring(separator + 1).trim()
                                }
                            }
                            val requestMethod = requestLine.substringBefore(' ').uppercase()
                            // Methods other than HEAD and GET get 405.
                            if (requestMethod == "HEAD") serveHead(output) else if (requestMethod == "GET") serveRange(output, requestRange) else sendMethodNotAllowed(output)
                        }
                    }
                }
            } catch (_: RejectedExecutionException) {
                // close() shut the pool after accept handed back this connection: it cannot be
                // served, so it is closed and the loop ends.
                runCatching { socket.close() }
                break
            }
        }
    }

    companion object {
        const val UPSTREAM_CONNECT_TIMEOUT_MS = 15_000
        const val UPSTREAM_READ_TIMEOUT_MS = 15_000
        const val PROXY_STREAM_BUFFER_BYTES = 65_536
        val RANGE_PATTERN = Regex("""bytes=(\d+)-(\d*)""")
        val CONTENT_RANGE_PATTERN = Regex("""bytes (\d+)-(\d+)/(\d+)""")
        /** Block directories of the proxies in this process that are not closed yet. */
        private val openBlockDirs: MutableSet<File> = ConcurrentHashMap.newKeySet()

        /**
         * Reads exactly expectedBytes, writing to output when it is non-null and discarding
         * otherwise. A short stream throws EOFException, and fetchBlocks then deletes the staging
         * file.
         */
        fun copyExact(
            input: BufferedInputStream,
            output: FileOutputStream?,
            expectedBytes: Long,
            buffer: ByteArray,
        ) {
            var copied = 0L
            while (copied < expectedBytes) {
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), expectedBytes - copied).toInt())
                if (read < 0) throw EOFException("Upstream range ended early")
                output?.write(buffer, 0, read)
                copied += read
            }
        }

        /**
         * Reads byte by byte up to LF and drops every CR. End of stream returns the partial line,
         * or null if nothing was read. Lines over 16384 bytes throw.
         */
        fun readLine(input: BufferedInputStream): String? {
            val bytes = ArrayList<Byte>(64)
            while (true) {
                val next = input.read()
                if (next < 0) return if (bytes.isEmpty()) null else String(bytes.toByteArray(), StandardCharsets.US_ASCII)
                if (next == '\n'.code) return String(bytes.toByteArray(), StandardCharsets.US_ASCII)
                if (next != '\r'.code) bytes += next.toByte()
                if (bytes.size > 16_384) throw IOException("HTTP header is too long")
            }
        }

        fun sendMethodNotAllowed(output: BufferedOutputStream) {
            output.write("HTTP/1.1 405 Method Not Allowed\r\nConnection: close\r\n\r\n".toByteArray(StandardCharsets.US_ASCII))
            output.flush()
        }
    }
}

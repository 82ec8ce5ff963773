// Part of the stand-in hosts (studio, speech): plain HTTP GET answered on the port of a
// netty-socketio server, beside its socket.io traffic, as the real hosts do.
package standin

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOChannelInitializer
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.protocol.JacksonJsonSupport
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.ObjectMapper
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelPipeline
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import java.net.ServerSocket

/** An HTTP answer: status and body. */
typealias HttpAnswer = Pair<Int, ByteArray>

/** A socket.io server on 127.0.0.1:[port] whose other HTTP requests go to [http]. */
fun socketIoServer(port: Int, http: (FullHttpRequest) -> HttpAnswer): SocketIOServer {
    val server = SocketIOServer(Configuration().apply {
        hostname = "127.0.0.1"
        this.port = port
        isAllowCustomRequests = true
        // A binary attachment reaches the JSON as Base64 broken into lines of 76, which plain JSON
        // refuses (the event would be lost): let the line breaks through.
        jsonSupport = object : JacksonJsonSupport() {
            override fun init(objectMapper: ObjectMapper) {
                super.init(objectMapper)
                objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true)
            }
        }
    })
    server.setPipelineFactory(object : SocketIOChannelInitializer() {
        override fun addSocketioHandlers(pipeline: ChannelPipeline) {
            super.addSocketioHandlers(pipeline)
            pipeline.addBefore(WRONG_URL_HANDLER, "plain-http", object : ChannelInboundHandlerAdapter() {
                override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
                    if (msg !is FullHttpRequest || msg.uri().startsWith("/socket.io")) {
                        ctx.fireChannelRead(msg)
                        return
                    }
                    val (status, body) = try { http(msg) } finally { msg.release() }
                    val response = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status), Unpooled.wrappedBuffer(body))
                    response.headers().set(HttpHeaderNames.CONTENT_LENGTH, body.size)
                    ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE)
                }
            })
        }
    })
    return server
}

fun freePort(): Int = ServerSocket(0).use { it.localPort }

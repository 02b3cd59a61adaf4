/*
 * Stand-in for AWS Cognito (sign-in) and SNS (push), which can't be reached here: one small HTTPS
 * server on a loopback port. Cognito answers GetId and GetCredentialsForIdentity with a new
 * identity and temporary credentials; SNS keeps platform endpoints and subscriptions in memory and
 * answers CreatePlatformEndpoint, Subscribe, GetEndpointAttributes, Unsubscribe and DeleteEndpoint
 * from them. A new endpoint is enabled; only a test's own call to disable() turns one off.
 * SNS refuses a call whose session token it didn't issue or that has expired; issued credentials
 * last an hour, and a test's own call to expireCredentials() lets that hour pass.
 * The SDK reaches it through stubs/aws-regions.xml and trusts its certificate through the trust
 * store that the build makes (target/stand-in.p12); both are set for the runs in pom.xml.
 *
 * On its own: mvn -q test-compile exec:java -Dexec.mainClass=com.normenia.stubs.AwsStandInKt
 */
package com.normenia.stubs

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class AwsStandIn(port: Int = PORT, keystore: File = File(System.getProperty("javax.net.ssl.trustStore", "target/stand-in.p12"))) : Closeable {
    companion object {
        /** The port that stubs/aws-regions.xml names. */
        const val PORT = 48443
        private const val ACCOUNT = "000000000000"
    }

    data class Endpoint(val token: String, val application: String, var enabled: Boolean = true)

    /** Endpoint ARN to endpoint, and subscription ARN to (topic ARN, endpoint ARN). */
    val endpoints = ConcurrentHashMap<String, Endpoint>()
    val subscriptions = ConcurrentHashMap<String, Pair<String, String>>()

    /** Session token to the time it expires, in milliseconds. */
    private val sessions = ConcurrentHashMap<String, Long>()

    private val json = ObjectMapper()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val password = "changeit".toCharArray()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }, password)
        }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun disable(endpointArn: String) {
        endpoints.getValue(endpointArn).enabled = false
    }

    fun expireCredentials() = sessions.replaceAll { _, _ -> 0L }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val target = exchange.requestHeaders.getFirst("X-Amz-Target")
        if (target != null) {
            cognito(exchange, target.substringAfter('.'), json.readTree(body))
        } else {
            val params = body.split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            sns(exchange, params)
        }
    }

    private fun cognito(exchange: HttpExchange, action: String, request: com.fasterxml.jackson.databind.JsonNode) {
        val answer = when (action) {
            "GetId" -> mapOf("IdentityId" to "ap-southeast-2:${UUID.randomUUID()}")
            "GetCredentialsForIdentity" -> UUID.randomUUID().toString().let { token ->
                val expiration = System.currentTimeMillis() / 1000 + 3600
                sessions[token] = expiration * 1000
                mapOf(
                    "IdentityId" to request.path("IdentityId").asText(),
                    "Credentials" to mapOf(
                        "AccessKeyId" to "ASIA" + UUID.randomUUID().toString().replace("-", "").take(16).uppercase(),
                        "SecretKey" to UUID.randomUUID().toString(),
                        "SessionToken" to token,
                        "Expiration" to expiration
                    )
                )
            }
            else -> return send(exchange, 400, "application/x-amz-json-1.1",
                json.writeValueAsString(mapOf("__type" to "InvalidParameterException", "message" to "unknown action $action")))
        }
        println("aws stand-in: Cognito $action")
        send(exchange, 200, "application/x-amz-json-1.1", json.writeValueAsString(answer))
    }

    private fun sns(exchange: HttpExchange, params: Map<String, String>) {
        val action = params["Action"] ?: ""
        // Only the session token is checked here. The request's signature isn't, unlike AWS, which
        // refuses a badly signed call.
        if ((sessions[exchange.requestHeaders.getFirst("X-Amz-Security-Token") ?: ""] ?: 0L) < System.currentTimeMillis()) {
            return error(exchange, action, "ExpiredToken", "The security token included in the request is expired")
        }
        val result = when (action) {
            "CreatePlatformEndpoint" -> {
                val token = params["Token"] ?: return error(exchange, action, "InvalidParameter", "Token is required")
                val application = params["PlatformApplicationArn"] ?: ""
                // As SNS does, the same token on the same application gives back its endpoint
                val arn = endpoints.entries.firstOrNull { it.value.token == token && it.value.application == application }?.key
                    ?: "arn:aws:sns:ap-southeast-2:$ACCOUNT:endpoint/GCM/${application.substringAfterLast('/')}/${UUID.randomUUID()}"
                endpoints.putIfAbsent(arn, Endpoint(token, application))
                "<EndpointArn>${xml(arn)}</EndpointArn>"
            }
            "Subscribe" -> {
                val topic = params["TopicArn"] ?: ""
                val endpoint = params["Endpoint"] ?: ""
                if (!endpoints.containsKey(endpoint)) return error(exchange, action, "NotFound", "Endpoint does not exist")
                val arn = "$topic:${UUID.randomUUID()}"
                subscriptions[arn] = topic to endpoint
                "<SubscriptionArn>${xml(arn)}</SubscriptionArn>"
            }
            "GetEndpointAttributes" -> {
                val endpoint = endpoints[params["EndpointArn"]] ?: return error(exchange, action, "NotFound", "Endpoint does not exist")
                "<Attributes><entry><key>Enabled</key><value>${endpoint.enabled}</value></entry>" +
                    "<entry><key>Token</key><value>${xml(endpoint.token)}</value></entry></Attributes>"
            }
            "Unsubscribe" -> {
                subscriptions.remove(params["SubscriptionArn"]) ?: return error(exchange, action, "NotFound", "Subscription does not exist")
                ""
            }
            "DeleteEndpoint" -> {
                endpoints.remove(params["EndpointArn"])
                subscriptions.values.removeIf { it.second == params["EndpointArn"] }
                ""
            }
            else -> return error(exchange, action, "InvalidAction", "unknown action $action")
        }
        println("aws stand-in: SNS $action ${params.filterKeys { it.endsWith("Arn") || it == "Endpoint" }.values}")
        send(exchange, 200, "text/xml", """<${action}Response xmlns="http://sns.amazonaws.com/doc/2010-03-31/">""" +
            "<${action}Result>$result</${action}Result><ResponseMetadata><RequestId>${UUID.randomUUID()}</RequestId>" +
            "</ResponseMetadata></${action}Response>")
    }

    private fun error(exchange: HttpExchange, action: String, code: String, message: String) {
        println("aws stand-in: SNS $action refused: $code")
        send(exchange, if (code == "NotFound") 404 else 400, "text/xml",
            "<ErrorResponse><Error><Type>Sender</Type><Code>$code</Code><Message>${xml(message)}</Message></Error>" +
                "<RequestId>${UUID.randomUUID()}</RequestId></ErrorResponse>")
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.responseHeaders.add("x-amzn-RequestId", UUID.randomUUID().toString())
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    override fun close() = server.stop(0)
}

fun main() {
    AwsStandIn()
    println("Cognito and SNS stand-in on https://localhost:${AwsStandIn.PORT}")
    Thread.currentThread().join()
}

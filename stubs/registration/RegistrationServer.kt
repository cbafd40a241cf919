/*
 * Stand-in for the vehicle registration service, which can't be had here. POST /register with
 * school_code, vehicle_number and secret_key answers a vehicle of stubs/vehicles.csv whose key
 * matches with {"imei"}, the others with 403 and {"message"}. main takes the port (default 8080).
 */
package registration

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

fun startRegistrationServer(port: Int, vehicles: File = File("stubs/vehicles.csv")): HttpServer {
    val registered = vehicles.readLines().drop(1).filter { it.isNotBlank() }.map { it.split(',').map(String::trim) }
    val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    server.createContext("/register") { exchange ->
        val form = exchange.requestBody.bufferedReader().readText().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val vehicle = registered.find { it[0] == form["school_code"] && it[1] == form["vehicle_number"] }
        val (status, answer) = when {
            vehicle == null -> 403 to """{"message":"This vehicle is not registered with the school."}"""
            vehicle[2] != form["secret_key"] -> 403 to """{"message":"The secret key does not match this vehicle."}"""
            else -> 200 to """{"imei":"${vehicle[3]}"}"""
        }
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    return server
}

fun main(args: Array<String>) {
    val server = startRegistrationServer(args.firstOrNull()?.toInt() ?: 8080)
    println("Registration stand-in listening on http://localhost:${server.address.port}/register")
}

/*
 * Stores a signed-in user's settings and routes, plus shared routes, in Firestore, and calls HTTP
 * APIs for subscription checks and road snapping. User data lives under users/{uid}. When no user
 * is signed in, writes are skipped and user reads return Option.None. Every read answers with an
 * Either holding Option.None on the left when it fails. All HTTP calls go through one Retrofit
 * instance that is built on the first call and then reused.
 */
package com.jallalio.gpsfaker.network

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.jallalio.gpsfaker.data.persistence.firebase.FirebaseRoute
import com.jallalio.gpsfaker.data.persistence.firebase.FirebaseSettings
import com.jallalio.gpsfaker.data.persistence.firebase.toFirebaseRoute
import com.jallalio.gpsfaker.data.persistence.firebase.toRoute
import com.jallalio.gpsfaker.data.repository.entity.PointsSource
import com.jallalio.gpsfaker.data.repository.entity.SnapRequestEntity
import com.jallalio.gpsfaker.data.repository.entity.SubscriptionEntity
import com.jallalio.gpsfaker.data.repository.entity.bing.SnapResponseEntity
import com.jallalio.gpsfaker.data.repository.entity.mapbox.MapBoxSnapResponseEntity
import com.jallalio.gpsfaker.datasource.flags.MapboxConfigFlag
import com.jallalio.gpsfaker.f.route.Option
import com.jallalio.gpsfaker.f.route.Route
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import lib.core.config.RemoteConfig
import network.http.client.interceptor.InterceptorFactory
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import arrow.core.Either
import arrow.core.left
import arrow.core.right

/**
 * Each public call blocks the calling thread until it returns, because every Firestore or HTTP
 * call here runs inside runBlocking or execute(). The HTTP APIs are reached at the base URL named by
 * the system property BASE_URL_PROPERTY, by default the local server of stubs/server on this
 * machine. The MapboxConfigFlag flag picks the Mapbox snap API instead of the Bing one.
 */
class NetworkDataSource(private val remoteConfig: RemoteConfig = RemoteConfig()) {

    /**
     * The system property is read only when this lazy value is first built, so it must be set
     * before the first HTTP call, and later changes to it are ignored.
     */
    private val retrofitLazy = lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL))
            .client(
                OkHttpClient.Builder()
                    .addInterceptor(InterceptorFactory.create())
                    .build()
            )
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun saveSettings(settings: FirebaseSettings): FirebaseSettings = runBlocking {
        // SetOptions.merge keeps any stored fields that the settings object does not carry. The
        // method returns the settings it was given whether or not a user is signed in.
        FirebaseAuth.getInstance().currentUser?.let { user ->
            FirebaseFirestore.getInstance()
                .collection("users")
                .document(user.uid)
                .collection("settings")
                .document("settings")
                .set(settings, SetOptions.merge())
        }

        settings
    }

    fun getSharedRoute(id: String): Either<Option, Route> = runBlocking {
        try {
            val result = FirebaseFirestore.getInstance()
                .collection("share")
                .document(id)
                .get()
                .await()

            // toObject yields null for a missing document, and the !! then throws into the catch,
            // so an unknown id and a network failure both give Option.None; toRoute runs after the
            // try, only on the Right value.
            result.toObject(FirebaseRoute::class.java)!!.right()
        } catch (ex: Throwable) {
            Option.None.left()
        }.map { it.toRoute() }
    }

    fun saveSharedRoute(route: Route): String = runBlocking {
        val docRef = FirebaseFirestore.getInstance()
            .collection("share")
            .document()

        docRef.set(route.toFirebaseRoute(), SetOptions.merge())

        docRef.id
    }

    /**
     * The key is route.id.toString(), the same one saveRoute writes, so deleting addresses the
     * document that saving created. The route itself is returned unchanged.
     */
    fun deleteRoute(route: Route) = route.also {
        FirebaseAuth.getInstance().currentUser?.let { user ->
            FirebaseFirestore.getInstance()
                .collection("users")
                .document(user.uid)
                .collection("routes")
                .document(route.id.toString())
                .delete()
        }
    }

    fun saveRoute(route: Route) = route.also {
        // Merge means saving the same route again updates the fields of its existing document.
        FirebaseAuth.getInstance().currentUser?.let { user ->
            FirebaseFirestore.getInstance()
                .collection("users")
                .document(user.uid)
                .collection("routes")
                .document(route.id.toString())
                .set(route.toFirebaseRoute(), SetOptions.merge())
        }
    }

    fun getSettings(): Either<Option, FirebaseSettings> = runBlocking {
        // There are three outcomes: no user gives None, a missing document or a failed read gives
        // None through the !!, and otherwise the stored settings come back as Right.
        FirebaseAuth.getInstance()
            .currentUser?.let { user ->
                try {
                    FirebaseFirestore.getInstance()
                        .collection("users")
                        .document(user.uid)
                        .collection("settings")
                        .document("settings")
                        .get()
                        .await()
                        .toObject(FirebaseSettings::class.java)!!
                        .right()
                } catch (ex: Throwable) {
                    Option.None.left()
                }
            } ?: Option.None.left()
    }

    fun getRoutes(): Either<Option, List<Route>> = runBlocking {
        FirebaseAuth.getInstance()
            .currentUser?.let { user ->
                FirebaseFirestore.getInstance()
                    .collection("users")
                    .document(user.uid)
                    .collection("routes")
                    .get()
                    .await()
                    .takeUnless { it.isEmpty }
                    ?.toObjects(FirebaseRoute::class.java)
                    ?.map { it.toRoute() }
                    ?.right()
                    ?: emptyList<Route>().right()
            } ?: Option.None.left()
    }

    fun getProductSubscription(productId: String, token: String): Either<Option, SubscriptionEntity> {
        return try {
            // A fresh API proxy is created from the shared Retrofit on each call. An error status
            // leaves body() null, and the !! turns that into Option.None through the catch.
            getRetrofit()
                .create(SubscriptionApi::class.java)
                .productActive(
                    x_signature = RequestSigner.sign(token, "1.2.2"),
                    token = token,
                    productId = productId
                )
                .execute()
                .body()!!
                .right()
        } catch (ex: Throwable) {
            Option.None.left()
        }
    }

    fun getSubscription(token: String): Either<Option, SubscriptionEntity> {
        return try {
            getRetrofit()
                .create(SubscriptionApi::class.java)
                .subscriptionActive(
                    x_signature = RequestSigner.sign(token, "1.2.2"),
                    token = token
                )
                .execute()
                .body()!!
                .right()
        } catch (ex: Throwable) {
            Option.None.left()
        }
    }

    /**
     * Sends the points to the snap API and returns its answer; any failure, such as an error
     * status or an unreachable server, maps to Option.None.
     */
    fun submitSnapRequest(request: SnapRequestEntity): Either<Option, PointsSource> {
        return try {
            val snapApi = getRetrofit().create(SnapApi::class.java)
            // The Call<out PointsSource> type lets either branch's call, with its different
            // response type, be executed by the same code below.
            val call: Call<out PointsSource> = if (remoteConfig.getBoolean(MapboxConfigFlag)) {
                // toPlainString avoids the scientific notation of Double.toString. A longitude of
                // 0.0001 would print as "1.0E-4" and becomes "0.00010" here. The points (2.35,
                // 48.85) and (2.36, 48.86) turn into "2.35,48.85;2.36,48.86".
                snapApi.matchPoints(
                    profile = request.travelMode,
                    coordinates = request.points.joinToString(";") {
                        "${it.longitude.toBigDecimal().toPlainString()},${it.latitude.toBigDecimal().toPlainString()}"
                    }
                )
            } else {
                snapApi.snapToRoad(request)
            }
            // For this HTTP call, execute() blocks the calling thread until the response arrives.
            call.execute()
                .body()!!
                .right()
        } catch (ex: Throwable) {
            Option.None.left()
        }
    }

    private fun getRetrofit() = retrofitLazy.value

    private interface SubscriptionApi {

        /**
         * The leading slash makes Retrofit resolve this path from the host root and ignore any
         * path in the base URL. productActive has no leading slash and resolves relative to the
         * base URL. With the default base URL, both resolve the same way.
         */
        @GET("/api/subscription/{token}")
        fun subscriptionActive(
            @Header("x-signature") x_signature: String,
            @Path("token") token: String,
            @Header("app-version") appVersion: String = "1.2.2"
        ): Call<SubscriptionEntity>

        @GET("api/product/{productId}/{token}")
        fun productActive(
            @Header("x-signature") x_signature: String,
            @Path("token") token: String,
            @Path("productId") productId: String,
            @Header("app-version") appVersion: String = "1.2.2"
        ): Call<SubscriptionEntity>
    }

    private interface SnapApi {

        // Bing Maps Snap to Road: the request is posted as JSON and the answer holds resourceSets.
        @POST("REST/v1/Routes/SnapToRoad")
        fun snapToRoad(@Body request: SnapRequestEntity): Call<SnapResponseEntity>

        // Mapbox Map Matching: the points go in the path as "longitude,latitude;...".
        @GET("matching/v5/mapbox/{profile}/{coordinates}")
        fun matchPoints(
            @Path("profile") profile: String,
            @Path("coordinates", encoded = true) coordinates: String
        ): Call<MapBoxSnapResponseEntity>
    }

    companion object {
        /**
         * This name is public so callers can set the system property before the first HTTP call.
         */
        const val BASE_URL_PROPERTY = "gpsfaker.api.url"

        // Where stubs/server's StandInServer listens when started without a port.
        private const val DEFAULT_BASE_URL = "http://localhost:8765/"
    }
}

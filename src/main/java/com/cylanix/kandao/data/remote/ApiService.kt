package com.cylanix.kandao.data.remote

import com.cylanix.kandao.data.model.UserInfoResponse
import retrofit2.http.GET
import retrofit2.http.Header

/**
 * The app's server API, under the app_api/v1/ prefix of NetworkModule's base URL.
 */
interface ApiService {

    /**
     * Answers with the user behind the token; an unknown token gives success false.
     */
    @GET("app_api/v1/user/info")
    suspend fun getUserInfo(@Header("Authorization") authorization: String): UserInfoResponse
}

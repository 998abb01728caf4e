/*
 * Builds the network stack as app-wide singletons that Hilt resolves in a chain: the OkHttpClient
 * feeds the Retrofit instance, and Retrofit generates the ApiService proxy. Retrofit resolves
 * relative paths such as app_api/v1/user/info against API_BASE_URL and converts JSON with the
 * shared Gson from AppModule, so every ApiService injection uses the same client and converter.
 */
package com.cylanix.kandao.di

import com.cylanix.kandao.data.remote.ApiService
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    // 服务端 API 地址
    private const val API_BASE_URL = "https://api.example/"

    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder().build()

    @Provides
    @Singleton
    fun provideRetrofit(client: OkHttpClient, gson: Gson): Retrofit =
        Retrofit.Builder()
            .baseUrl(API_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

    @Provides
    @Singleton
    fun provideApiService(retrofit: Retrofit): ApiService = retrofit.create(ApiService::class.java)
}

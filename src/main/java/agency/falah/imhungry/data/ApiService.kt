/*
 * Declares the app's HTTP surface as a Retrofit interface. Every call targets the same index.php
 * script and picks the server action through the "r" query parameter, which each method fills by
 * default. Callers run these suspend functions from coroutines and pass only the remaining query
 * values or a map that becomes the request body. Reads use GET with ids in the query string, and
 * writes use POST with a body map. The routes fall into auth, lists, items, categories, catalog,
 * selection, families, version polling and a separate v2 group, whose reads also carry a language
 * code.
 */
package agency.falah.imhungry.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * The path is identical for every method, so the r default is the only thing that tells routes
 * apart. Passing an explicit r to any method sends the request to whatever route that string
 * names, so call sites should leave it unset. Because these are suspend functions under Retrofit
 * that return a body type directly, a non-2xx status reaches the caller as a thrown exception
 * rather than as a response object.
 */
interface ApiService {

    // ── Auth ──────────────────────────────────────────────────────────────────
    @POST("index.php")
    suspend fun register(
        @Query("r") r: String = "auth/register",
        @Body body: Map<String, String>,
    ): AuthResponse

    /**
     * Returns AuthResponse, the same type as registration, so one code path can handle the result
     * of either a login or a register call.
     */
    @POST("index.php")
    suspend fun login(
        @Query("r") r: String = "auth/login",
        @Body body: Map<String, String>,
    ): AuthResponse

    @POST("index.php")
    suspend fun logout(
        @Query("r") r: String = "auth/logout",
    ): SimpleResponse

    /**
     * A GET that carries nothing but the route, so none of its arguments identifies the user it
     * answers for.
     */
    @GET("index.php")
    suspend fun me(
        @Query("r") r: String = "auth/me",
    ): AuthResponse

    @POST("index.php")
    suspend fun verifyEmail(
        @Query("r") r: String = "auth/verify",
        @Body body: Map<String, String>,
    ): SimpleResponse

    @POST("index.php")
    suspend fun resendVerification(
        @Query("r") r: String = "auth/resend-verification",
    ): SimpleResponse

    @POST("index.php")
    suspend fun forgotPassword(
        @Query("r") r: String = "auth/forgot",
        @Body body: Map<String, String>,
    ): SimpleResponse

    @POST("index.php")
    suspend fun resetPassword(
        @Query("r") r: String = "auth/reset",
        @Body body: Map<String, String>,
    ): SimpleResponse

    @POST("index.php")
    suspend fun changePassword(
        @Query("r") r: String = "auth/change-password",
        @Body body: Map<String, String>,
    ): SimpleResponse

    /**
     * Unlike changePassword, this returns AuthResponse, so the caller receives the same shape as
     * after a login.
     */
    @POST("index.php")
    suspend fun changeEmail(
        @Query("r") r: String = "auth/change-email",
        @Body body: Map<String, String>,
    ): AuthResponse

    @POST("index.php")
    suspend fun updateProfile(
        @Query("r") r: String = "auth/update",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): AuthResponse

    // ── Lists ─────────────────────────────────────────────────────────────────
    @GET("index.php")
    suspend fun lists(
        @Query("r") r: String = "lists",
    ): ListsResponse

    /**
     * Takes a mixed-type map. By contrast, deleteList's Map<String, Int> body can hold only
     * integer values.
     */
    @POST("index.php")
    suspend fun createList(
        @Query("r") r: String = "lists/create",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    @POST("index.php")
    suspend fun deleteList(
        @Query("r") r: String = "lists/delete",
        @Body body: Map<String, Int>,
    ): SimpleResponse

    // ── Items ─────────────────────────────────────────────────────────────────
    @GET("index.php")
    suspend fun items(
        @Query("r") r: String = "items",
        @Query("list_id") listId: Int,
    ): ItemsResponse

    /**
     * Items are read back per list through items(), whose list_id is a required Int with no
     * default.
     */
    @POST("index.php")
    suspend fun addItem(
        @Query("r") r: String = "items/add",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    @POST("index.php")
    suspend fun toggleItem(
        @Query("r") r: String = "items/toggle",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    /**
     * Like every delete route in this interface, the body type restricts values to Int. A map with
     * one key mapped to 5 compiles, but the same key mapped to the string "5" does not.
     */
    @POST("index.php")
    suspend fun deleteItem(
        @Query("r") r: String = "items/delete",
        @Body body: Map<String, Int>,
    ): SimpleResponse

    // ── Categories ────────────────────────────────────────────────────────────
    @GET("index.php")
    suspend fun categories(
        @Query("r") r: String = "categories",
        @Query("family_id") familyId: Int,
    ): CategoriesResponse

    @POST("index.php")
    suspend fun categoryAdd(
        @Query("r") r: String = "categories/add",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    @POST("index.php")
    suspend fun categoryRename(
        @Query("r") r: String = "categories/rename",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    /**
     * Reorder bodies take Any? values, so a value may be a collection rather than a scalar. How it
     * is written out depends on the converter configured on the Retrofit instance.
     */
    @POST("index.php")
    suspend fun categoryReorder(
        @Query("r") r: String = "categories/reorder",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    @POST("index.php")
    suspend fun categoryDelete(
        @Query("r") r: String = "categories/delete",
        @Body body: Map<String, Int>,
    ): SimpleResponse

    // ── Catalog ───────────────────────────────────────────────────────────────
    @GET("index.php")
    suspend fun catalog(
        @Query("r") r: String = "catalog",
        @Query("family_id") familyId: Int,
    ): CatalogResponse

    @POST("index.php")
    suspend fun catalogAdd(
        @Query("r") r: String = "catalog/add",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    @POST("index.php")
    suspend fun catalogEdit(
        @Query("r") r: String = "catalog/edit",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    @POST("index.php")
    suspend fun catalogDelete(
        @Query("r") r: String = "catalog/delete",
        @Body body: Map<String, Int>,
    ): SimpleResponse

    /**
     * Seeding posts a mixed-type map and gets back only a SimpleResponse, so the caller must
     * refetch catalog() to see the result.
     */
    @POST("index.php")
    suspend fun catalogSeed(
        @Query("r") r: String = "catalog/seed",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    @POST("index.php")
    suspend fun catalogMove(
        @Query("r") r: String = "catalog/move",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    @POST("index.php")
    suspend fun catalogReorder(
        @Query("r") r: String = "catalog/reorder",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    // ── Selection ─────────────────────────────────────────────────────────────
    @GET("index.php")
    suspend fun selection(
        @Query("r") r: String = "selection",
        @Query("scope") scope: String,
        @Query("family_id") familyId: Int? = null,
    ): GuidsResponse

    /**
     * Writes to the set that selection() reads. That read's nullable family_id defaults to null,
     * and Retrofit drops query parameters whose value is null, so calling it with only scope sends
     * just r and scope.
     */
    @POST("index.php")
    suspend fun setSelection(
        @Query("r") r: String = "selection/set",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    @POST("index.php")
    suspend fun clearSelection(
        @Query("r") r: String = "selection/clear",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    // ── Families ──────────────────────────────────────────────────────────────
    @GET("index.php")
    suspend fun families(
        @Query("r") r: String = "families",
    ): FamiliesResponse

    /**
     * Unlike the other family writes, create and join return FamilyResponse, and their bodies
     * accept String values only.
     */
    @POST("index.php")
    suspend fun createFamily(
        @Query("r") r: String = "families/create",
        @Body body: Map<String, String>,
    ): FamilyResponse

    @POST("index.php")
    suspend fun joinFamily(
        @Query("r") r: String = "families/join",
        @Body body: Map<String, String>,
    ): FamilyResponse

    @POST("index.php")
    suspend fun renameFamily(
        @Query("r") r: String = "families/rename",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    /**
     * Leaving and deleting a family use Int-only bodies, just like the list, item, category and
     * catalog deletes.
     */
    @POST("index.php")
    suspend fun leaveFamily(
        @Query("r") r: String = "families/leave",
        @Body body: Map<String, Int>,
    ): SimpleResponse

    @POST("index.php")
    suspend fun deleteFamily(
        @Query("r") r: String = "families/delete",
        @Body body: Map<String, Int>,
    ): SimpleResponse

    // ── Version polling ───────────────────────────────────────────────────────
    @GET("index.php")
    suspend fun syncVersion(
        @Query("r") r: String = "version",
        @Query("scope") scope: String,
        @Query("family_id") familyId: Int? = null,
    ): VersionResponse

    // ── v2 translate layer ────────────────────────────────────────────────────
    @GET("index.php")
    suspend fun v2Suggest(
        @Query("r") r: String = "v2/catalog/suggest",
        @Query("q") q: String,
        @Query("lang") lang: String,
    ): SuggestResponse

    /**
     * As in every v2 GET route here, lang is a required String with no default, so each call site
     * must choose the language explicitly.
     */
    @GET("index.php")
    suspend fun v2Taxonomy(
        @Query("r") r: String = "v2/taxonomy",
        @Query("lang") lang: String,
    ): TaxonomyResponse

    /**
     * Returns CreateResponse rather than SimpleResponse, so a caller that needs what the server
     * made must read it from this result.
     */
    @POST("index.php")
    suspend fun v2Create(
        @Query("r") r: String = "v2/catalog/create",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): CreateResponse

    @POST("index.php")
    suspend fun v2Report(
        @Query("r") r: String = "v2/catalog/report",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    /**
     * The body defaults to emptyMap(). The call can therefore be made with no arguments and still
     * posts a body built from an empty map.
     */
    @POST("index.php")
    suspend fun v2Flush(
        @Query("r") r: String = "v2/translate/flush",
        @Body body: Map<String, @JvmSuppressWildcards Any?> = emptyMap(),
    ): SimpleResponse

    // ── v2 household ──────────────────────────────────────────────────────────
    @GET("index.php")
    suspend fun v2HouseholdCategories(
        @Query("r") r: String = "v2/household/categories",
        @Query("family_id") familyId: Int,
        @Query("lang") lang: String,
    ): HouseholdCategoriesResponse

    @POST("index.php")
    suspend fun v2CategoryAdd(
        @Query("r") r: String = "v2/household/categories/add",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    @POST("index.php")
    suspend fun v2CategoryRemove(
        @Query("r") r: String = "v2/household/categories/remove",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    @POST("index.php")
    suspend fun v2CategoryReorder(
        @Query("r") r: String = "v2/household/categories/reorder",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    /**
     * Both family_id and lang are required, and family_id is a non-null Int. Unlike selection(),
     * this route cannot omit the family.
     */
    @GET("index.php")
    suspend fun v2HouseholdCatalog(
        @Query("r") r: String = "v2/household/catalog",
        @Query("family_id") familyId: Int,
        @Query("lang") lang: String,
    ): HouseholdCatalogResponse

    /**
     * Adds an existing v2 catalog entry through a mixed-type map. The caller finds out whether it
     * worked only from the SimpleResponse.
     */
    @POST("index.php")
    suspend fun v2AddExisting(
        @Query("r") r: String = "v2/catalog/add-existing",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    @POST("index.php")
    suspend fun v2ItemRemove(
        @Query("r") r: String = "v2/household/item/remove",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse

    /**
     * Posts a mixed-type map to the household migrate route and, like the other v2 household
     * writes, returns SimpleResponse. The caller then reloads through v2HouseholdCategories or
     * v2HouseholdCatalog.
     */
    @POST("index.php")
    suspend fun v2Migrate(
        @Query("r") r: String = "v2/household/migrate",
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): SimpleResponse
}

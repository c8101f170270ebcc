/*
 * Base for typed network requests. Subclasses fix the response type through the generic argument,
 * which init resolves by reflection. They also supply the URL and parsing, and can override the
 * parameters, method, body, headers, auth mode and timeout. Request identity rests only on
 * uniqueId.
 */
package ru.renritec.rutubeapi.network.request.base

import android.text.TextUtils
import java.lang.reflect.ParameterizedType
import okhttp3.RequestBody
import ru.renritec.rutubeapi.network.common.METHOD
import ru.renritec.rutubeapi.network.endpoint.Endpoint
import ru.renritec.rutubeapi.network.executor.RetryType
import ru.renritec.rutubeapi.network.executor.exception.RtParseException

abstract class BaseRequest<T: BaseResponse>(groupId: String? = null) {

    val responseClass: Class<T>

    /**
     * This works only when the runtime class's direct superclass is BaseRequest parameterized with
     * a concrete class. Otherwise one of the two casts throws ClassCastException while the object
     * is being constructed.
     */
    init {
        val superClass = javaClass.genericSuperclass as ParameterizedType
        responseClass = superClass.actualTypeArguments[0] as Class<T>
    }

    val uniqueId = createUniqueId()
    var groupId = groupId

    /**
     * Список заголовков
     */
    private val headers = ArrayList<Pair<String, String>>()

    /**
     * Попытка выполнения запроса. Не путать с ретраем. Первый обычный запрос тоже считается попыткой
     */
    var tryCount = 0

    var collectHeaders = false

    open var retryType = RetryType.None

    /** true если требуется начального постановка на паузу при ошибке */
    open val tryLaterAllowed = false

    open var overrideTimeoutMillis: Int? = null

    abstract fun getUrl(endpoint: Endpoint): String

    open fun getParamsToMap(map: HashMap<String, String>) {}

    /**
     * Collects pairs through getParamsToMap and joins them as key=value with "&", with no
     * encoding. Pair order follows HashMap iteration, so {a=1, b=2} may come out as "b=2&a=1". No
     * parameters gives an empty string.
     */
    open fun getRequestParamsString(): String {
        val builtParams = HashMap<String, String>()
        this.getParamsToMap(builtParams)
        val result = ArrayList<String>()
        for ((key, value) in builtParams) {
            result.add("$key=$value")
        }
        return TextUtils.join("&", result)
    }

    open fun requestMethod(): METHOD {
        return METHOD.GET
    }

    @Throws(RtParseException::class, IllegalAccessException::class, InstantiationException::class)
    abstract fun parseResponse(responseBody: String): T

    open fun needLogResponseBody(): Boolean {
        return true
    }

    /**
     * Removing any earlier entry with the same key first keeps header keys unique, and the newest
     * value goes last.
     */
    fun addHeader(key: String, value: String) {
        headers.removeAll { it.first == key }
        headers.add(key to value)
    }

    /**
     * Returns a copy, so callers cannot change the stored list.
     */
    open fun getRequiredHeaders(): ArrayList<Pair<String, String>> {
        return ArrayList(headers)
    }

    open fun getAuthorizationMode(): RtRequestAuthMode {
        return RtRequestAuthMode.FORBIDDEN
    }

    open fun getBody(): RequestBody? {
        return null
    }

    open fun debugDelayMillis(): Long {
        return 300
    }

    /**
     * Two requests are equal only when their uniqueIds match; URL and parameters play no part.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is BaseRequest<*> && uniqueId == other.uniqueId
    }

    override fun hashCode(): Int {
        return uniqueId.hashCode()
    }

}

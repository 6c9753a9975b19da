/*
 * Wraps OkHttp to run plain requests, multipart uploads and file downloads from a UTSJSONObject of
 * options, and hands the outcome to a completion callback as a UTSJSONObject. The three public
 * entry points only choose a request type and delegate to startRequest. startRequest checks the
 * url, applies headers, gets a body from getRequestBody, adds query parameters for GET, builds a
 * client through getOkHttpClient, and enqueues the call asynchronously. On response, downloads
 * stream the body to a file, while other requests read it as text and can parse it as JSON. Every
 * call shares the companion's mutable paramsKey and request-type codes.
 */
package uts.sdk.modules.wrsUtsVoip

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.toString
import io.dcloud.uts.toString_number_nullable
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.http.HttpMethod

/**
 * Receives a progress value; for downloads it is the fraction of bytes received, so 512 of 2048
 * bytes gives 0.25.
 */
typealias UTSHttpUtilsProgressHandle = (progress: Double) -> Unit
/**
 * Receives the single result object for a call, which carries either an error entry or header,
 * statusCode and data or tempFilePath entries.
 */
typealias UTSHttpUtilsCompleteHandle = (response: UTSJSONObject) -> Unit

/**
 * Has no instance state; every member lives in the companion and is called statically.
 */
open class UTSNetworkUtils {
    companion object {
        /**
         * Key under which the request data is read, both for GET query parameters and for request
         * bodies; it sits in the companion, so reassigning it affects every later call.
         */
        var paramsKey = "data";
        /**
         * Passes no progress handle and the normal type, so getRequestBody never builds an upload
         * multipart body on this path.
         */
        fun request(params: UTSJSONObject, completeHandle: UTSHttpUtilsCompleteHandle) {
            startRequest(requestTypeNormal, params, null, completeHandle)
        }

        fun uploadFile(params: UTSJSONObject, progressHandle: UTSHttpUtilsProgressHandle, completeHandle: UTSHttpUtilsCompleteHandle) {
            startRequest(UTSNetworkUtils.requestTypeUploadFile, params, progressHandle, completeHandle)
        }

        fun downloadFile(params: UTSJSONObject, progressHandle: UTSHttpUtilsProgressHandle, completeHandle: UTSHttpUtilsCompleteHandle) {
            startRequest(UTSNetworkUtils.requestTypeDownloadFile, params, progressHandle, completeHandle)
        }

        /**
         * A missing url reports "url is null" and an unparseable one reports "url is invalid";
         * both call completeHandle synchronously before returning, whereas a request that is sent
         * reports later from an OkHttp callback. The method defaults to GET and is uppercased, so
         * "post" is sent as POST.
         */
        fun startRequest(requestType: Int, params: UTSJSONObject, progressHandle: UTSHttpUtilsProgressHandle?, completeHandle: UTSHttpUtilsCompleteHandle) {
            val urlObj = params.get("url");
            if (urlObj != null) {
                val url = "" + urlObj.toString_number_nullable(10);
                var method = "GET";
                val methodObj = params.get("method")
                if (methodObj != null) {
                    method = "" + methodObj.toString_number_nullable(10);
                    method = method.uppercase()
                }

                // toHttpUrlOrNull gives null for anything but an absolute http or https URL, such
                // as "example.com" without a scheme.
                val urlBuilder = url.toHttpUrlOrNull()?.newBuilder();
                if (urlBuilder == null) {
                    val result = UTSJSONObject()
                    result.set("error", "url is invalid")
                    completeHandle(result)
                    return
                }
                val requestBuilder = Request.Builder();

                // Request.Builder.header replaces any earlier value under the same name, so each
                // header key ends up with one value.
                addHeaders(requestBuilder, params);

                val requestBody = getRequestBody(params, requestType, progressHandle);
                // The GET branch never calls requestBuilder.method and relies on Request.Builder
                // defaulting to GET. Data entries become query parameters, so {a:1,b:"x"} appends
                // ?a=1&b=x; data that is not a UTSJSONObject is ignored here.
                if (method == "GET") {
                    var paramsMap:UTSJSONObject? = null;
                    val dataAny = params.get(UTSNetworkUtils.paramsKey)
                    if (dataAny != null && dataAny is UTSJSONObject) {
                        paramsMap = dataAny
                    }
                    // The forEach lambda receives the value first and the key second.
                    paramsMap?.toMap()?.forEach({ value, key ->
                        urlBuilder.addQueryParameter(key, "" + value.toString_number_nullable(10))
                    })
                } else {
                    // POST、PUT、PATCH 无请求体(NONE 或无 data)时发送空请求体
                    requestBuilder.method(method, if (requestBody == null && HttpMethod.requiresRequestBody(method)) ByteArray(0).toRequestBody() else requestBody);
                }
                // The URL is set only after the query parameters are added, so the built request
                // includes them.
                requestBuilder.url(urlBuilder.build());

                val request = requestBuilder.build();
                // A new client is built for each request, so timeouts, TLS settings and cookies
                // apply only to this call.
                val okHttpClient = getOkHttpClient(params);
                val call = okHttpClient.newCall(request);
                // Both handlers are registered before enqueue, because OkHttp may invoke the
                // callback at any point after the call is enqueued.
                val callback = UTSOkhttp3Callback()
                // A transport failure reports only an error entry, holding the exception message
                // or an empty string, with no statusCode.
                callback.setFailHandle({ call, e ->
                    val result = UTSJSONObject();
                    val msg = e.message;
                    if (msg != null) {
                        result.set("error", msg);
                    } else {
                        result.set("error", "");
                    }
                    completeHandle(result);
                });
                // HTTP error statuses such as 404 also arrive here and are reported through
                // statusCode, not as an error.
                callback.setResponseHandle({ call, response ->
                    val result = UTSJSONObject();
                    // A header name that repeats is set again on the same key of headerDic.
                    if (response.headers.size > 0){
                        val headers = response.headers.iterator()
                        val headerDic = UTSJSONObject();
                        while (headers.hasNext()) {
                            val pair = headers.next()
                            headerDic.set(pair.first, pair.second)
                        }
                        result.set("header", headerDic)
                    }

                    result.set("statusCode", response.code)

                    var dataObj:String? = null;
                    // In the download branch, the directory comes from fileDir or else the app's
                    // external cache directory. The name is tried in order from the fileName
                    // option, Content-Disposition, the last URL path segment, and finally a random
                    // UUID plus ".temp".
                    if (requestType == UTSNetworkUtils.requestTypeDownloadFile) {
                        val fileDirObj = params.get("fileDir")
                        var fileDir:String? = null;
                        if (fileDirObj != null) {
                            fileDir = "" + fileDirObj.toString(10)
                        }
                        val fileNameObj = params.get("fileName");
                        var fileName:String? = null;
                        if (fileNameObj != null) {
                            fileName = "" + fileNameObj.toString(10)
                        }
                        // 未指定目录时使用外部缓存目录
                        if (fileDir == null) {
                            // If there is no app context or no external cache directory, fileDir
                            // stays null, nothing is written, and the result carries only header
                            // and statusCode.
                            val appContext = UTSAndroid.getAppContext()
                            if (appContext != null) {
                                val cacheDir = appContext.externalCacheDir
                                fileDir = cacheDir?.absolutePath
                            }
                        }
                        if (fileName == null) {
                            fileName = getRespFileName(response);
                        }
                        if (fileName == null) {
                            fileName = getUrlFileName(url);
                        }
                        if (fileName == null) {
                            fileName = UUID.randomUUID().toString() + ".temp";
                        }

                        if (fileDir != null) {
                            // A 2 KB buffer is used, so each progress report covers at most 2048
                            // new bytes.
                            val bytes = ByteArray(1024 * 2);
                            var os:FileOutputStream? = null;
                            var isDownSuc = false;
                            val file = File(fileDir, fileName);
                            try {
                                if (response.body != null) {
                                    val inputStream = response.body!!.byteStream();
                                    val total = response.body!!.contentLength();
                                    var sum = 0L;
                                    // The parent of File(fileDir, fileName) is created when
                                    // missing, and that includes any subdirectories given inside
                                    // fileName.
                                    val dir = file.parentFile;
                                    if (!dir.exists()) {
                                        dir.mkdirs();
                                    }
                                    os = FileOutputStream(file);
                                    var isDownOver = false;
                                    while (!isDownOver) {
                                        // read returns -1 at end of stream, and a non-positive
                                        // length ends the loop.
                                        val len = inputStream.read(bytes);
                                        if (len > 0) {
                                            os.write(bytes, 0, len);
                                            sum += len;
                                            // With total 4096, the first full read gives 2048 /
                                            // 4096 = 0.5 and the second gives 1.0.
                                            val progress = sum * 1.0 / total;
                                            // 无 Content-Length 时总长为 -1，不报进度
                                            if (total > 0) progressHandle?.invoke(progress);
                                        } else {
                                            isDownOver = true;
                                        }
                                    }
                                    os.flush();
                                    inputStream.close();
                                    // This flag becomes true only after the whole stream has been
                                    // read and flushed; an exception leaves it false, so the
                                    // result gets an error and no tempFilePath.
                                    isDownSuc = true;
                                }
                            } catch (e: Throwable) {
                                result.set("error", e.message ?: "");
                            } finally {
                                // Runs on both success and failure; close errors from the file
                                // stream are swallowed so they cannot replace the result already
                                // built.
                                response.body?.close();
                                if (os != null) {
                                    try { os.close() } catch (e: Throwable) {}
                                }
                            }
                            if (isDownSuc) {
                                // The reported path joins fileDir and fileName with "/", matching
                                // where File(fileDir, fileName) wrote the data.
                                val filePath = fileDir + "/" + fileName;
                                result.set("tempFilePath", filePath);
                            }
                        }
                    } else {
                        val body = response.body;
                        if (body != null) {
                            // OkHttp's string() reads the whole body into memory and decodes it
                            // with the Content-Type charset, falling back to UTF-8.
                            dataObj = body.string();
                        }
                        // The raw text is stored first and is replaced by the parsed value only
                        // when dataType is exactly "json".
                        result.set("data", dataObj);
                        val dataTypeObj = params.get("dataType");
                        if (dataTypeObj != null && dataObj != null) {
                            val dataType = "" + dataTypeObj.toString(10);
                            if (dataType == "json") {
                                val jsonDic = JSON.parse(dataObj);
                                result.set("data", jsonDic);
                            }
                        }
                    }
                    // Called once per response, after either the download branch or the text
                    // branch has filled the result.
                    completeHandle(result);
                });
                // enqueue returns immediately, and the handlers above run later on OkHttp's
                // dispatcher threads.
                call.enqueue(callback);
            } else {
                val result = UTSJSONObject()
                result.set("error", "url is null");
                completeHandle(result);
            }
        }

        /**
         * Timeouts are in seconds and are converted through their string form with toLong, so 30
         * or "30" works but a value like 1.5 makes toLong throw. An absent option keeps OkHttp's
         * default of 10 seconds.
         */
        fun getOkHttpClient(params: UTSJSONObject): OkHttpClient {
            val builder = OkHttpClient.Builder();

            val connectTimeoutObj = params.get("connectTimeout")
            if (connectTimeoutObj != null) {
                builder.connectTimeout(("" + connectTimeoutObj.toString_number_nullable(10)).toLong(), TimeUnit.SECONDS);
            }

            val readTimeoutObj = params.get("readTimeout")
            if (readTimeoutObj != null) {
                builder.readTimeout(("" + readTimeoutObj.toString_number_nullable(10)).toLong(), TimeUnit.SECONDS);
            }

            val writeTimeoutObj = params.get("writeTimeout")
            if (writeTimeoutObj != null) {
                builder.writeTimeout(("" + writeTimeoutObj.toString_number_nullable(10)).toLong(), TimeUnit.SECONDS);
            }

            val ignoreHttpsVerifyBoolObj = params.get("ignoreHttpsVerify")
            if (ignoreHttpsVerifyBoolObj != null) {
                // The option must be a real Boolean, since the cast throws for any other type,
                // such as the string "true".
                val ignoreHttpsVerifyBool = ignoreHttpsVerifyBoolObj as Boolean
                if (ignoreHttpsVerifyBool) {
                    // Sets UTSX509TrustManager both inside the SSL context and as the builder's
                    // trust manager. If the socket factory cannot be created, only the hostname
                    // verifier is changed.
                    val manager = UTSX509TrustManager()
                    val sslSocketFactory = getSSLSocketFactory(manager)
                    if (sslSocketFactory != null) {
                        builder.sslSocketFactory(sslSocketFactory, manager)
                    }
                    builder.hostnameVerifier(UTSHostnameVerifier())
                }
            }

            // A type of "file" treats value as a certificate file path, and any other type treats
            // value as certificate text. This block runs after ignoreHttpsVerify, so when both are
            // given its socket factory replaces the earlier one.
            val httpsCerObj = params.get("httpsCer")
            if (httpsCerObj != null && httpsCerObj is UTSJSONObject) {
                val typeObj = httpsCerObj.get("type")
                val valueObj = httpsCerObj.get("value")
                if (typeObj != null && valueObj != null) {
                    val type = "" + typeObj.toString_number_nullable(10)
                    val value = "" + valueObj.toString_number_nullable(10)
                    var sslSocketFactory:SSLSocketFactory? = null;
                    if (type == "file"){
                        sslSocketFactory = getSSLSocketFactoryWithCer(value, null)
                    } else {
                        sslSocketFactory = getSSLSocketFactoryWithCer(null, value)
                    }
                    if (sslSocketFactory != null){
                        builder.sslSocketFactory(sslSocketFactory, UTSX509TrustManager())
                    }
                }
            }

            // Cookies are installed only for a non-empty array, and every element is taken as a
            // UTSJSONObject.
            val cookiesObj = params.get("cookies")
            if (cookiesObj != null && cookiesObj is UTSArray<*>) {
                if (cookiesObj.getLength() > 0) {
                    val cookieJar = UTSCookieJar()
                    cookieJar.setCookiesArray(cookiesObj as UTSArray<UTSJSONObject>)
                    builder.cookieJar(cookieJar)
                }
            }

            return builder.build();
        }

        /**
         * Headers are read only when the header option is a UTSJSONObject, and each value is
         * turned into a string.
         */
        fun addHeaders(requestBuilder: Request.Builder, params:UTSJSONObject) {
            val headerObj = params.get("header")
            if (headerObj != null && headerObj is UTSJSONObject) {
                headerObj.toMap().forEach({ value, key ->
                    requestBuilder.header(key, "" + value.toString_number_nullable(10))
                })
            }
        }

        /**
         * Uploads always return a multipart body, whatever the method. Other types choose the
         * encoding by bodyType and return null when no data is given. OkHttp's
         * MultipartBody.Builder.build throws if no part was added.
         */
        fun getRequestBody(params:UTSJSONObject, requestType:Int, uploadHandle:UTSHttpUtilsProgressHandle?): RequestBody? {
            var requestBody:RequestBody? = null;

            if (requestType == UTSNetworkUtils.requestTypeUploadFile) {
                val builder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

                val fileArrayObj = params.get("files")
                val mediaTypeStr = "multipart/form-data";
                if (fileArrayObj != null) {
                    // The files option must be an array, since the cast throws otherwise.
                    val fileArray = fileArrayObj as UTSArray<*>
                    val fileArrayLength = fileArray.getLength()
                    if (fileArrayLength > 0) {
                        var index = 0;
                        while (index < fileArrayLength) {
                            // Each entry must be a UTSJSONObject, and entries missing name or uri
                            // are skipped.
                            val dic = fileArray[index] as UTSJSONObject
                            val nameObj = dic.get("name");
                            val uriObj = dic.get("uri");
                            if (nameObj != null && uriObj != null) {
                                // The uri is used as a plain file path, and OkHttp reads the file
                                // only when the body is written.
                                val file = File("" + uriObj.toString_number_nullable(10));
                                val mediaType = mediaTypeStr.toMediaTypeOrNull();
                                val multiBody = file.asRequestBody(mediaType);
                                builder.addFormDataPart("" + nameObj.toString_number_nullable(10), file.name, multiBody);
                            }
                            ++index;
                        }
                    }
                }

                // The single-file name and filePath pair is added after the files list, so it
                // becomes the later part.
                val nameObj = params.get("name");
                val filePathObj = params.get("filePath");
                if (nameObj != null && filePathObj != null) {
                    val file = File("" + filePathObj.toString_number_nullable(10));
                    val mediaType = mediaTypeStr.toMediaTypeOrNull();
                    val multiBody = file.asRequestBody(mediaType);
                    builder.addFormDataPart("" + nameObj.toString_number_nullable(10), file.name, multiBody);
                }

                //上传文件时，将 formData 中的参数作为表单字段添加到 MultipartBody 中
                val formDataObj = params.get("formData");
                if (formDataObj != null && formDataObj is UTSJSONObject) {
                    formDataObj.toMap().forEach({ value, key ->
                        builder.addFormDataPart(key, "" + value.toString_number_nullable(10));
                    })
                }

                // The built multipart body is wrapped in ProgressMultipartBody, and its progress
                // is forwarded to uploadHandle when one is given.
                val progressBody = ProgressMultipartBody(builder.build());
                progressBody.setProgressCallback({ progress ->
                    uploadHandle?.invoke(progress)
                })

                return progressBody;
            }

            val contentTypeObj = params.get("bodyType");
            // Without a bodyType the data is sent as JSON.
            val contentType = if (contentTypeObj != null) "" + contentTypeObj.toString_number_nullable(10) else "Raw_JSON";
            val dataObj = params.get(UTSNetworkUtils.paramsKey)
            // A null body lets startRequest send an empty body for methods that require one, such
            // as POST.
            if (dataObj == null) {
                return requestBody;
            }

            when(contentType) {
                "NONE" -> {}
                "X_WWW_Form_UrlEncoded" -> {
                    // Data that is not a UTSJSONObject yields an empty form.
                    val builder = FormBody.Builder()
                    if (dataObj is UTSJSONObject) {
                        dataObj.toMap().forEach({ value, key ->
                            builder.add(key, "" + value.toString_number_nullable(10));
                        })
                    }
                    requestBody = builder.build();
                }
                "Form_Data" -> {
                    val builder = MultipartBody.Builder().setType(MultipartBody.FORM);
                    if (dataObj is UTSJSONObject) {
                        dataObj.toMap().forEach({ value, key ->
                            console.log("form-data key:" + key + " value:" + value.toString_number_nullable(10))
                            builder.addFormDataPart(key, "" + value.toString_number_nullable(10));
                        })
                    }
                    requestBody = builder.build();
                }
                "Raw_JSON" -> {
                    // Works for any data type, so the object {a:1} becomes the text {"a":1}.
                    val jsonString = JSON.stringify(dataObj)
                    if (jsonString != null) {
                        val mediaType = "application/json;charset=utf-8".toMediaTypeOrNull();
                        requestBody = jsonString.toRequestBody(mediaType);
                    }
                }
            }

            return requestBody;
        }
        // 基于指定证书校验器的 SSLSocketFactory
        fun getSSLSocketFactory(manager: X509TrustManager): SSLSocketFactory? {
            try {
                // The context gets no key managers, so no client certificate is offered, and any
                // exception makes the method return null.
                val sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, arrayOf<TrustManager>(manager), SecureRandom());
                return sslContext.socketFactory;
            } catch (e: Throwable) {
                return null;
            }
        }

        // 信任指定证书(文件路径或证书文本)的 SSLSocketFactory
        fun getSSLSocketFactoryWithCer(cerPath: String?, cerText: String?): SSLSocketFactory? {
            try {
                // A path takes priority when both arguments are given; the text is encoded with
                // Kotlin's default UTF-8.
                val inputStream = if (cerPath != null) FileInputStream(cerPath) else ByteArrayInputStream(("" + cerText).toByteArray());
                // use closes the stream whether or not parsing succeeds, and generateCertificate
                // reads one certificate in PEM or DER form.
                val certificate = inputStream.use { CertificateFactory.getInstance("X.509").generateCertificate(it) };
                val keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null turns the key store into an empty one, and a key store must be
                // loaded before entries can be set.
                keyStore.load(null, null);
                // The store holds this single certificate under the alias "cer".
                keyStore.setCertificateEntry("cer", certificate);
                val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(keyStore);
                // Uses the first X509TrustManager the factory produces; if there is none, first()
                // throws and the catch returns null.
                return getSSLSocketFactory(factory.trustManagers.filterIsInstance<X509TrustManager>().first());
            } catch (e: Throwable) {
                return null;
            }
        }

        // Content-Disposition 中的文件名
        fun getRespFileName(response: Response): String? {
            // Returns null when the header is absent.
            val disposition = response.header("Content-Disposition") ?: return null;
            // attachment; filename="report.pdf" yields report.pdf, and filename=a.txt; size=3
            // yields a.txt.
            val match = Regex("filename=\"?([^\";]+)\"?").find(disposition) ?: return null;
            return match.groupValues[1];
        }

        // url 最后一段路径
        fun getUrlFileName(url: String): String? {
            val segment = url.toHttpUrl().pathSegments.lastOrNull();
            return if (segment.isNullOrEmpty()) null else segment;
        }

        /**
         * 普通请求。
         */
        var requestTypeNormal = 0;
        /**
         * 下载文件请求。
         */
        var requestTypeDownloadFile = 1;
        /**
         * 上传文件请求。
         */
        var requestTypeUploadFile = 2;
    }
}

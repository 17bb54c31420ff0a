package ru.elnoro.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat

class Permissions(
    private val context: Context,
    private val permissionTypes: Array<Int>? = null // см. PT_* константы
) {

    companion object {
        // типы разрешений (передаются в конструктор)
        const val PT_MEDIA_STORAGE = 0 // хранилище медиафайлов (картинки, видео и пр.)
        const val PT_CAMERA_PICTURE = 1 // камера (фото)
        const val PT_CAMERA_VIDEO = 2 // камера (видео)
        const val PT_AUDIO_RECORDING = 3 // аудиозапись
        const val PT_LOCATION_DATA = 4 // данные о местоположении

        // коды разрешений (возвращаются при запросе)
        const val PRC_MEDIA_STORAGE = 1000 // хранилище медиафайлов (картинки, видео и пр.)
        const val PRC_CAMERA_PICTURE = 1001 // камера (фото)
        const val PRC_CAMERA_VIDEO = 1002 // камера (видео)
        const val PRC_AUDIO_RECORDING = 1003 // аудиозапись
        const val PRC_LOCATION_DATA = 1004 // данные о местоположении
    }

    // проверяет набор разрешений на наличие доступа
    // возвращает массив размером с permissionTypes
    // в каждой ячейке true или false, что показывает,
    // есть или нет доступ к данному разрешению
    fun isGranted(): Array<Boolean>? =
        if (permissionTypes == null) {
            // Null types give null, while an empty array gives an empty result.
            null
        } else {
            // Slots for types outside PT_* stay false.
            Array(permissionTypes.size) { false }.apply {
                // если типов разрешений не задано, то и возвращаемый набор пустой
                if (permissionTypes.isEmpty()) {
                    return@apply
                }

                // проход по набору разрешений и выставление
                // статуса разрешения в возвращаемый набор
                for (i in permissionTypes.indices) {
                    when (permissionTypes[i]) {
                        // Picture and video check the same CAMERA permission, so their results
                        // always agree.
                        PT_CAMERA_PICTURE, PT_CAMERA_VIDEO -> {
                            this[i] = ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.CAMERA
                            ) == PackageManager.PERMISSION_GRANTED
                        }

                        PT_AUDIO_RECORDING -> {
                            this[i] = ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.RECORD_AUDIO
                            ) == PackageManager.PERMISSION_GRANTED
                        }

                        PT_MEDIA_STORAGE -> {
                            // у старых версий Android (API <= 32) только одно разрешение на все медиа файлы
                            this[i] = if (Build.VERSION.SDK_INT <= 32) {
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                                ) == PackageManager.PERMISSION_GRANTED
                            } else {
                                // у новых версий (API >= 33) по разрешению на каждый тип медиа
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.READ_MEDIA_AUDIO
                                ) == PackageManager.PERMISSION_GRANTED &&
                                        ContextCompat.checkSelfPermission(
                                            context,
                                            Manifest.permission.READ_MEDIA_IMAGES
                                        ) == PackageManager.PERMISSION_GRANTED &&
                                        ContextCompat.checkSelfPermission(
                                            context,
                                            Manifest.permission.READ_MEDIA_VIDEO
                                        ) == PackageManager.PERMISSION_GRANTED
                            }
                        }

                        // Having only coarse location reports false.
                        PT_LOCATION_DATA -> {
                            // требуются оба разрешения: и coarse location, и fine location
                            this[i] = ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                        }
                    }
                }
            }
        }

    // запрашивает набор разрешений
    // возвращает массив размером с permissionTypes
    // в каждой ячейке одно из значений PRC_*, которое показывает,
    // какое значение будет возвращено в onRequestResult для конкретного запрашиваемого разрешения
    // этот массив может потребоваться при обработке ответов на запросы разрешений (см. onRequestResult)
    fun request(resultLauncher: ActivityResultLauncher<Array<String>>): Array<Int>? =
        if (permissionTypes == null) {
            // Nothing is launched when no types were given.
            null
        } else {
            // Types outside PT_* leave 0 in their slot, which matches no PRC_* code.
            Array<Int>(permissionTypes.size) { 0 }.apply {
                // если типов разрешений не задано, то и возвращаемый набор пустой
                if (permissionTypes.isEmpty()) {
                    // With an empty type set the launcher is never started, so no result arrives.
                    return@apply
                }

                // сбор необходимых разрешений
                val permissionList = mutableListOf<String>()
                // The order of permissionList is the order of answers that onRequestResult
                // expects: camera and audio add one entry, location adds two, and media storage
                // adds one below API 33 or three from API 33.
                for (i in permissionTypes.indices) {
                    when (permissionTypes[i]) {
                        PT_CAMERA_PICTURE, PT_CAMERA_VIDEO -> {
                            // Picture and video both add CAMERA, so requesting both puts CAMERA in
                            // the list twice.
                            permissionList +=
                                Manifest.permission.CAMERA

                            this[i] = if (permissionTypes[i] == PT_CAMERA_PICTURE) {
                                PRC_CAMERA_PICTURE
                            } else {
                                PRC_CAMERA_VIDEO
                            }
                        }

                        PT_AUDIO_RECORDING -> {
                            permissionList +=
                                Manifest.permission.RECORD_AUDIO

                            this[i] = PRC_AUDIO_RECORDING
                        }

                        PT_MEDIA_STORAGE -> {
                            // API 33 replaced READ_EXTERNAL_STORAGE for media with separate
                            // READ_MEDIA_* permissions; this boundary must match the checks in
                            // isGranted and onRequestResult.
                            if (Build.VERSION.SDK_INT <= 32) {
                                // для старых API краткая версия
                                permissionList +=
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            } else {
                                // для новых API длинная версия (по разрешению на каждый тип медиа)
                                permissionList +=
                                    Manifest.permission.READ_MEDIA_AUDIO
                                permissionList +=
                                    Manifest.permission.READ_MEDIA_IMAGES
                                permissionList +=
                                    Manifest.permission.READ_MEDIA_VIDEO
                            }

                            this[i] = PRC_MEDIA_STORAGE
                        }

                        PT_LOCATION_DATA -> {
                            permissionList +=
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            permissionList +=
                                Manifest.permission.ACCESS_FINE_LOCATION

                            this[i] = PRC_LOCATION_DATA
                        }
                    }
                }

                // собственно запрос разрешений
                resultLauncher.launch(permissionList.toTypedArray())
            }
        }

    // вызывается на ответ от системы на запрос разрешений
    // requestedPermissions берётся из объекта, который
    // возвращается при запросе разрешений (см. request)
    // grantResults — массив с ответом системы относительно конкретного запрашиваемого разрешения
    // далее идут вызываемые колбэки в случае, если по данной группе
    // разрешений(или по одному разрешению) были получены ответы
    fun onRequestResult(
        requestedPermissions: Array<Int>?,
        grantResults: BooleanArray,
        onPermissionsGrantedCallback: (grantedPermissions: Array<Int>) -> Unit,
        onPermissionsDeniedCallback: (deniedPermissions: Array<Int>) -> Unit
    ) {
        // Null or empty input returns before either callback is called.
        if (requestedPermissions.isNullOrEmpty()) {
            return
        }

        // наборы для составления результата обработки информации
        val done = mutableListOf<Int>()
        val denied = mutableListOf<Int>()

        // cri points at the first answer of the current entry and must walk grantResults in the
        // same order request() built permissionList. Each entry advances it by one at the end of
        // the loop, location by one more, and media storage on API 33+ by two more. For
        // [PRC_CAMERA_PICTURE, PRC_LOCATION_DATA, PRC_AUDIO_RECORDING] the answers are read at 0,
        // 1–2 and 3.
        var cri = 0 // индекс элемента в массиве с результатами запрошенных разрешений
        requestedPermissions
            .forEachIndexed { index, _ ->
                // rp — результат обработки конкретного запрашиваемого разрешения
                val rp: Boolean? =
                    when (requestedPermissions[index]) {
                        PRC_CAMERA_PICTURE, PRC_CAMERA_VIDEO, PRC_AUDIO_RECORDING -> {
                            if (cri < grantResults.size) {
                                grantResults[cri]
                            } else {
                                // A missing answer because grantResults is too short counts as
                                // denied, so a short array never throws here.
                                false
                            }
                        }

                        // Location consumes two answers (coarse, fine) and counts as granted only
                        // if both are true; the extra cri++ skips the second one.
                        PRC_LOCATION_DATA -> {
                            if (cri + 1 < grantResults.size) {
                                grantResults[cri] and grantResults[cri + 1]
                            } else {
                                false
                            }.also {
                                cri++
                            }
                        }

                        PRC_MEDIA_STORAGE -> {
                            if (Build.VERSION.SDK_INT <= 32) {
                                if (cri < grantResults.size) {
                                    grantResults[cri]
                                } else {
                                    false
                                }
                            } else {
                                // From API 33 media storage consumes three answers (audio, images,
                                // video) and is granted only if all three are true.
                                if (cri + 2 < grantResults.size) {
                                    grantResults[cri] and grantResults[cri + 1] and grantResults[cri + 2]
                                } else {
                                    false
                                }
                            }.also {
                                // на новых API три ответа вместо одного
                                if (Build.VERSION.SDK_INT > 32) {
                                    cri += 2
                                }
                            }
                        }

                        else -> null
                    }

                // добавление результата обработки текущего разрешения в соответствующий список
                rp?.let {
                    if (it) {
                        done
                    } else {
                        denied
                    }.add(requestedPermissions[index])
                }

                // смещение индекса для следующей итерации, так как запрашиваемые разрешения развернутые,
                // а их ответы на них собраны в один массив
                cri++
            }


        // вызов колбэков
        if (done.isNotEmpty()) {
            // Each callback fires only when its list is non-empty, and the granted one always runs
            // before the denied one.
            onPermissionsGrantedCallback(done.toTypedArray())
        }

        if (denied.isNotEmpty()) {
            onPermissionsDeniedCallback(denied.toTypedArray())
        }
    }
}

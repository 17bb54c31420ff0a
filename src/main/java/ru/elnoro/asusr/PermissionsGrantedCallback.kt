/*
 * Resumes the action that needed permissions once they are granted. Camera picture, camera video
 * and media storage are checked in that order and only the first code present is acted on, so a
 * grant with both camera codes only takes a photo.
 */
package ru.elnoro.asusr

import ru.elnoro.permissions.Permissions

internal class PermissionsGrantedCallback(private val fragment: TodoContentsFragment) :
    Function1<Array<Int>, Unit> {
    override fun invoke(grantedPermissions: Array<Int>) {
        if (grantedPermissions.contains(Permissions.PRC_CAMERA_PICTURE)) {
            if (fragment.pictureButtonId != null) {
                fragment.takePicture("photo")
            }
        } else if (grantedPermissions.contains(Permissions.PRC_CAMERA_VIDEO)) {
            if (fragment.pictureButtonId != null) {
                fragment.takePicture("video")
            }
        } else if (grantedPermissions.contains(Permissions.PRC_MEDIA_STORAGE)) {
            // Trash is cleared on every storage grant; a picker then opens only for a pending
            // photo or video button.
            fragment.deleteTrash()
            if (fragment.pictureButtonId != null && fragment.pictureButtonType == "photo") {
                fragment.pickPicture(fragment.pictureButtonType!!)
            }
            if (fragment.pictureButtonId != null && fragment.pictureButtonType == "video") {
                fragment.pickPicture(fragment.pictureButtonType!!)
            }
        }
    }
}

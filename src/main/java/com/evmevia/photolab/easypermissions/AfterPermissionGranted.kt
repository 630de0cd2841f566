package com.evmevia.photolab.easypermissions

/**
 * Marks a method with no arguments that EasyPermissions calls again once every permission asked
 * with the request code value was granted.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class AfterPermissionGranted(val value: Int)

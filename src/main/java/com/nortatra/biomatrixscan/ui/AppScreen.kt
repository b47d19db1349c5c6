/*
 * Lists the named app screens as a single enum.
 */
package com.nortatra.biomatrixscan.ui

enum class AppScreen { Overview, Users, Compare, Device, Settings, Results }

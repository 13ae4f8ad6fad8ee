// Stand-in for the WindMill ad SDK's ad info: a plain value, nothing in it is read by the app.
package com.windmill.sdk.models

class AdInfo(val placementId: String)

// Stand-in for the Flutter engine's activity binding.
package embedding

import android.app.Activity
import attach.ActivityBinding

class ActivityBindingImpl(val activity: Activity) : ActivityBinding

// Stand-in for the device's cameras (see this module's pom.xml): the defaults each use case merges
// into its config, chiefly how its session and capture options are unpacked for the camera.
package ru.selnenor.stub.camera

import android.hardware.camera2.CameraDevice
import androidx.camera.core.impl.CaptureConfig
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.MutableOptionsBundle
import androidx.camera.core.impl.OptionsBundle
import androidx.camera.core.impl.SessionConfig
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.UseCaseConfigFactory

/** Each use case's session takes a camera2 template (record for video, preview otherwise); the rest are CameraX's defaults. */
class StandInUseCaseConfigFactory : UseCaseConfigFactory {
    override fun getConfig(captureType: UseCaseConfigFactory.CaptureType, captureMode: Int): Config {
        val template = when (captureType) {
            UseCaseConfigFactory.CaptureType.VIDEO_CAPTURE -> CameraDevice.TEMPLATE_RECORD
            UseCaseConfigFactory.CaptureType.IMAGE_CAPTURE -> CameraDevice.TEMPLATE_STILL_CAPTURE
            else -> CameraDevice.TEMPLATE_PREVIEW
        }
        val options = MutableOptionsBundle.create()
        options.insertOption(UseCaseConfig.OPTION_DEFAULT_SESSION_CONFIG, SessionConfig.Builder().apply { setTemplateType(template) }.build())
        options.insertOption(
            UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER,
            SessionConfig.OptionUnpacker { _, config, builder ->
                builder.setTemplateType(config.getDefaultSessionConfig(null)?.templateType ?: template)
            },
        )
        options.insertOption(UseCaseConfig.OPTION_DEFAULT_CAPTURE_CONFIG, CaptureConfig.Builder().apply { templateType = template }.build())
        options.insertOption(
            UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER,
            CaptureConfig.OptionUnpacker { config, builder ->
                builder.templateType = config.getDefaultCaptureConfig(null)?.templateType ?: template
            },
        )
        return OptionsBundle.from(options)
    }
}

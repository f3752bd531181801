package ru.selnenor

import ru.selnenor.data.push.ParentPushCapabilityProbe
import ru.selnenor.push.core.PushTransport

/** Quick guess of the push transport usable on this device. */
private fun MainActivity.quickTransportTarget(): PushTransport =
  ParentPushCapabilityProbe.quickTransportGuess(this)

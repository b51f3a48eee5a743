package com.torneren.android.app.push

import com.braze.ui.inappmessage.listeners.IInAppMessageManagerListener

/** Braze in-app messages as Braze shows them. */
class HTVInAppMessageManagerListener : IInAppMessageManagerListener

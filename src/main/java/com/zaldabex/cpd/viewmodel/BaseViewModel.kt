/*
 * Common abstract base that passes the Application through to AndroidViewModel.
 */
package com.zaldabex.cpd.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel

abstract class BaseViewModel(
    application: Application
) : AndroidViewModel(application)

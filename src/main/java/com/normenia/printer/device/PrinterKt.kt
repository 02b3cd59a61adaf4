package com.normenia.printer.device

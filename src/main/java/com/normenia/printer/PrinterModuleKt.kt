package com.normenia.printer

package com.elsavo.httptools

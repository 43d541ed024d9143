package com.mivorio.dev628627.app632119;

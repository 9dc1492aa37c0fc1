package com.elvimex.tv.ui.xtream

package online.brivetor.stb.ui

/*
 * Supplies Spanish text for the app's English UI strings, in two ways. Fixed strings go through
 * spanishTranslations, a map built from the embedded pair table, and a lookup finds a value only
 * when the English text matches exactly, including case, punctuation, spacing and the choice
 * between three dots and an ellipsis character. Text that carries a count, a season or episode
 * number, a name or another free part goes through translateGeneratedSpanish, which tries its
 * patterns in a fixed order and returns null when none fits. The map and the function share no
 * state, so either can be used alone.
 */
package com.elvimex.tv.ui.theme

// One "English|Spanish" pair per line; a literal \n in either side becomes a line break.
val spanishTranslations: Map<String, String> =
    """
In progress|En curso
Due now|Prevista ahora
Not scheduled|Sin programar
Switching guide source...|Cambiando fuente de la guía...
Saving selection and checking the guide|Guardando selección y comprobando la guía
Using saved guide|Usando la guía guardada
Source saved for this playlist. Its guide will be checked when you connect.|Fuente guardada para esta lista. Se comprobará su guía al conectarte.
The guide selection could not be saved. Please try again.|No se pudo guardar la selección de la guía. Inténtalo de nuevo.
The guide status could not be checked. Please try Refresh Now.|No se pudo comprobar la guía. Prueba Actualizar ahora.
Select preview for full screen|Selecciona la vista previa: pantalla completa
Hold Back for full screen|Mantén Atrás: pantalla completa
NOW|AHORA
PROGRAM PROGRESS BARS|BARRAS DE PROGRESO DEL PROGRAMA
Show the progress of currently airing programs.|Muestra el progreso de los programas que se están emitiendo.
CURRENT-TIME LINE|LÍNEA DE HORA ACTUAL
Show where the current time is in the guide.|Muestra la hora actual en la guía.
LIVE|EN VIVO
Live channels|Canales en vivo
LIVE CHANNEL|CANAL EN VIVO
MOVIES|PELÍCULAS
Movies|Películas
MOVIE|PELÍCULA
SERIES|SERIES
Series|Series
SHOWS|PROGRAMAS
SETTINGS|AJUSTES
Settings|Ajustes
SEARCH|BUSCAR
Search|Buscar
Search categories|Buscar categorías
Search categories…|Buscar categorías…
No matching categories|No hay categorías coincidentes
BACK|ATRÁS
BACK TO SERIES|VOLVER A SERIES
CANCEL|CANCELAR
SAVE|GUARDAR
RESET|RESTABLECER
RETRY|REINTENTAR
VERIFY|VERIFICAR
CONNECT|CONECTAR
EDIT|EDITAR
REMOVE|ELIMINAR
DELETE PLAYLIST|ELIMINAR PLAYLIST
SELECTED|SELECCIONADO
SELECT OPTION|SELECCIONAR OPCIÓN
CHANGES SAVED|CAMBIOS GUARDADOS
ACTIVE|ACTIVA
CONFIGURED|CONFIGURADA
NOT CONFIGURED|NO CONFIGURADA
Disabled|Desactivado
Hidden|Oculto
Locked|Bloqueado
Expired|Caducado
Unlimited|Ilimitado
Not available|No disponible
LANGUAGE|IDIOMA
Language|Idioma
THEME COLORS|COLORES DEL TEMA
Theme colors|Colores del tema
English|Inglés
French|Francés
Spanish|Español
Arabic|Árabe
Macaw Dark|Macaw oscuro
Macaw Light|Macaw claro
Macaw Classic|Macaw clásico
Ocean Blue|Azul océano
Violet Night|Noche violeta
Manage Macaw application preferences.|Administra las preferencias de la aplicación Macaw.
Choose the language used throughout Macaw.|Elige el idioma utilizado en todo Macaw.
Choose the color style used throughout Macaw.|Elige el estilo de color utilizado en todo Macaw.
CATEGORIES|CATEGORÍAS
MOVIE CATEGORIES|CATEGORÍAS DE PELÍCULAS
SERIES CATEGORIES|CATEGORÍAS DE SERIES
CATEGORY OPTIONS|OPCIONES DE CATEGORÍA
CONTENT OPTIONS|OPCIONES DE CONTENIDO
Category settings|Ajustes de categorías
LIVE GUIDE SETTINGS|AJUSTES DE GUÍA EN VIVO
Live guide settings|Ajustes de guía en vivo
COLORFUL EPG|EPG COLORIDA
Give each channel a consistent guide color.|Asigna a cada canal un color uniforme en la guía.
CHANNEL INFORMATION|INFORMACIÓN DEL CANAL
Choose which channel details and controls are visible.|Elige qué detalles y controles del canal son visibles.
SHOW CHANNEL LOGOS|MOSTRAR LOGOTIPOS DE CANALES
Display provider logos beside channel names.|Muestra los logotipos del proveedor junto a los canales.
SHOW CHANNEL NUMBERS|MOSTRAR NÚMEROS DE CANALES
Display channel numbers before channel names.|Muestra los números antes de los nombres de canales.
SHOW FAVORITE BUTTONS|MOSTRAR BOTONES DE FAVORITOS
Display the Favorite control in every channel row.|Muestra el control Favorito en cada canal.
SHOW REORDER BUTTONS|MOSTRAR BOTONES DE ORDEN
Display the Reorder control in every channel row.|Muestra el control de orden en cada canal.
CHANNEL PREVIEW|VISTA PREVIA DEL CANAL
PLAY WHEN OK IS PRESSED|REPRODUCIR AL PULSAR OK
Preview only after you select a channel.|Inicia la vista previa después de seleccionar un canal.
PLAY AFTER 1 SECOND|REPRODUCIR DESPUÉS DE 1 SEGUNDO
Preview after focus remains on a channel for one second.|Inicia la vista previa tras enfocar un canal durante un segundo.
PLAY IMMEDIATELY|REPRODUCIR INMEDIATAMENTE
Preview as soon as a channel receives focus.|Inicia la vista previa al enfocar un canal.
Disable the mini-player and open selected channels fullscreen.|Desactiva el minirreproductor y abre los canales a pantalla completa.
TIMELINE WIDTH|ANCHO DE LA LÍNEA DE TIEMPO
GUIDE ROW SIZE|TAMAÑO DE FILA DE LA GUÍA
GUIDE LAYOUT|DISEÑO DE LA GUÍA
PREVIEW|VISTA PREVIA
CHANNEL|CANAL
PROGRAM|PROGRAMA
1 HOUR|1 HORA
2 HOURS|2 HORAS
3 HOURS|3 HORAS
COMPACT|COMPACTO
STANDARD|ESTÁNDAR
LARGE|GRANDE
ON|ACTIVADO
OFF|DESACTIVADO
REORDER CATEGORIES|REORDENAR CATEGORÍAS
HIDE CATEGORIES|OCULTAR CATEGORÍAS
HIDE TIP BOX|OCULTAR CONSEJOS
SHOW TIP BOX|MOSTRAR CONSEJOS
PARENTAL CONTROL|CONTROL PARENTAL
Parental Control|Control parental
PARENTAL LOCKS|BLOQUEOS PARENTALES
CHANGE PARENTAL PIN|CAMBIAR PIN PARENTAL
UNLOCK CATEGORY|DESBLOQUEAR CATEGORÍA
LOCK|BLOQUEAR
UNLOCK|DESBLOQUEAR
HIDE|OCULTAR
SHOW|MOSTRAR
Tips:|Consejos:
Press Left for top navigation|Pulsa Izquierda para ir a la navegación superior
Press OK to browse content|Pulsa OK para explorar el contenido
Press Back to save your changes|Pulsa Atrás para guardar los cambios
Press OK to hide or show a category|Pulsa OK para ocultar o mostrar una categoría
Press OK to lock or unlock a category|Pulsa OK para bloquear o desbloquear una categoría
Press OK to pick up a category|Pulsa OK para seleccionar una categoría
Press OK to place it|Pulsa OK para colocarla
Use Up/Down to move the category|Usa Arriba/Abajo para mover la categoría
All channels|Todos los canales
All movies|Todas las películas
All series|Todas las series
Favorites|Favoritos
My list|Mi lista
MY LIST|MI LISTA
IN MY LIST|EN MI LISTA
Recently watched|Vistos recientemente
Delete recently watched|Eliminar vistos recientemente
Recently added|Añadidos recientemente
Newly added|Añadidos recientemente
NEW|NUEVO
WATCHED|VISTO
ALL|TODO
CHANNELS|CANALES
SEASONS|TEMPORADAS
EPISODES|EPISODIOS
SEASONS & EPISODES|TEMPORADAS Y EPISODIOS
Uncategorized|Sin categoría
No channels in this category|No hay canales en esta categoría
No movies in this category|No hay películas en esta categoría
The movie library couldn't load completely. Please refresh and try again.|No se pudo cargar toda la biblioteca de películas. Actualiza e inténtalo de nuevo.
The series library couldn't load completely. Please refresh and try again.|No se pudo cargar toda la biblioteca de series. Actualiza e inténtalo de nuevo.
Refresh incomplete. Showing saved movies.|Actualización incompleta. Se muestran las películas guardadas.
Refresh incomplete. Showing saved series.|Actualización incompleta. Se muestran las series guardadas.
No series in this category|No hay series en esta categoría
No episodes in this season|No hay episodios en esta temporada
No program information|No hay información del programa
No episode information|No hay información del episodio
No upcoming guide information|No hay información próxima en la guía
Description unavailable|Descripción no disponible
Focus a channel or program to see details.|Enfoca un canal o programa para ver los detalles.
Focus a movie to load its description.|Enfoca una película para cargar su descripción.
Select a channel to watch|Selecciona un canal para verlo
Select a series to see seasons and episodes.|Selecciona una serie para ver temporadas y episodios.
Choose a season, then select an episode.|Elige una temporada y después un episodio.
NOW PLAYING|REPRODUCIENDO AHORA
UP NEXT|A CONTINUACIÓN
PREVIOUS CHANNEL|CANAL ANTERIOR
NEXT CHANNEL|CANAL SIGUIENTE
Previous episode|Episodio anterior
Next episode|Episodio siguiente
CHANNEL EPG|EPG DEL CANAL
Press Right for Channel EPG|Pulsa Derecha para ver la EPG del canal
CHANNEL SCHEDULE|PROGRAMACIÓN DEL CANAL
GUIDE|GUÍA
GUIDE READY|GUÍA LISTA
GUIDE CACHED|GUÍA EN CACHÉ
GUIDE LOADING|CARGANDO GUÍA
GUIDE UPDATING|ACTUALIZANDO GUÍA
GUIDE PARTIAL|GUÍA PARCIAL
GUIDE UNAVAILABLE|GUÍA NO DISPONIBLE
GUIDE ON DEMAND|GUÍA BAJO DEMANDA
Program guide is unavailable from this provider.|La guía de programas no está disponible con este proveedor.
The full program guide is unavailable.|La guía completa de programas no está disponible.
PLAY|REPRODUCIR
PLAY / RESUME|REPRODUCIR / CONTINUAR
RESUME|CONTINUAR
START OVER|EMPEZAR DE NUEVO
ADD TO MY LIST|AÑADIR A MI LISTA
REMOVE FROM MY LIST|ELIMINAR DE MI LISTA
CAST|REPARTO
Movie details are unavailable.|Los detalles de la película no están disponibles.
Movie information is loading.|Cargando información de la película.
Movie information is taking longer than expected...|La información de la película está tardando más de lo esperado...
Movie information is unavailable.|La información de la película no está disponible.
RETRY INFO|REINTENTAR INFORMACIÓN
Continue watching?|¿Continuar viendo?
Continue episode?|¿Continuar el episodio?
Episode finished|Episodio terminado
PLAY NEXT EPISODE|REPRODUCIR EPISODIO SIGUIENTE
STAY HERE|QUEDARSE AQUÍ
AUTO-ADVANCE TO NEXT EPISODE|AVANCE AUTOMÁTICO AL SIGUIENTE EPISODIO
When enabled, the next episode starts after a ten-second countdown.|Al activarlo, el siguiente episodio comienza tras una cuenta atrás de diez segundos.
Audio tracks|Pistas de audio
Subtitles|Subtítulos
Off|Desactivado
Stereo|Estéreo
No selectable embedded track is available.|No hay ninguna pista integrada seleccionable disponible.
No selectable embedded audio track is available.|No hay ninguna pista de audio integrada seleccionable disponible.
No selectable embedded subtitle track is available.|No hay ninguna pista de subtítulos integrada seleccionable disponible.
Press Back when finished.|Pulsa Atrás cuando termines.
Press Back to close|Pulsa Atrás para cerrar
Press Back to cancel.|Pulsa Atrás para cancelar.
PLAYBACK SETTINGS|AJUSTES DE REPRODUCCIÓN
Playback settings|Ajustes de reproducción
Playback speed|Velocidad de reproducción
Normal|Normal
Seek bar|Barra de progreso
Focused seek bar|Barra de progreso seleccionada
LOADING...|CARGANDO…
LOADING…|CARGANDO…
LOADING MOVIE...|CARGANDO PELÍCULA…
LOADING EPISODE...|CARGANDO EPISODIO…
LOADING MOVIES…|CARGANDO PELÍCULAS…
LOADING SERIES…|CARGANDO SERIES…
LOADING SEASONS & EPISODES…|CARGANDO TEMPORADAS Y EPISODIOS…
LOADING YOUR CHANNELS...|CARGANDO TUS CANALES…
CONNECTING...|CONECTANDO…
CONNECTING…|CONECTANDO…
VALIDATING…|VALIDANDO…
EXIT MACAW?|¿SALIR DE MACAW?
Do you want to close the app?|¿Quieres cerrar la aplicación?
NO, STAY|NO, QUEDARSE
YES, EXIT|SÍ, SALIR
Connect playlist|Conectar playlist
XTREAM CODES|CÓDIGOS XTREAM
PLAYLIST NAME|NOMBRE DE PLAYLIST
SERVER ADDRESS|DIRECCIÓN DEL SERVIDOR
SERVER URL|URL DEL SERVIDOR
USERNAME|USUARIO
Username|Usuario
PASSWORD|CONTRASEÑA
LOAD CHANNELS|CARGAR CANALES
Enter playlist name|Introduce el nombre de la playlist
Enter username|Introduce el usuario
Enter password|Introduce la contraseña
Enter a valid server address.|Introduce una dirección de servidor válida.
Playlist name is required.|El nombre de la playlist es obligatorio.
Username is required.|El usuario es obligatorio.
Password is required.|La contraseña es obligatoria.
AUTHENTICATION FAILED|ERROR DE AUTENTICACIÓN
CONNECTION FAILED|ERROR DE CONEXIÓN
NETWORK UNAVAILABLE|RED NO DISPONIBLE
SUBSCRIPTION EXPIRED|SUSCRIPCIÓN CADUCADA
UNSUPPORTED RESPONSE|RESPUESTA NO COMPATIBLE
Invalid username or password.|Usuario o contraseña incorrectos.
Server not found. Check the server address.|Servidor no encontrado. Comprueba la dirección.
Server cannot be reached. Try again.|No se puede contactar con el servidor. Inténtalo de nuevo.
The server took too long to respond.|El servidor tardó demasiado en responder.
This playlist subscription has expired.|La suscripción de esta playlist ha caducado.
This channel took too long to start. Select Retry to try again.|Este canal tardó demasiado en iniciar. Selecciona Reintentar para intentarlo de nuevo.
This catch-up program took too long to start. Select Retry to try again.|Este programa de catch-up tardó demasiado en iniciar. Selecciona Reintentar para intentarlo de nuevo.
This movie took too long to start. Select Retry to try again.|Esta película tardó demasiado en iniciar. Selecciona Reintentar para intentarlo de nuevo.
This episode took too long to start. Select Retry to try again.|Este episodio tardó demasiado en iniciar. Selecciona Reintentar para intentarlo de nuevo.
MANAGE PLAYLISTS|ADMINISTRAR PLAYLISTS
Manage Playlists|Administrar playlists
PLAYLISTS|PLAYLISTS
ADD NEW PLAYLIST|AÑADIR NUEVA PLAYLIST
ADD PLAYLIST|AÑADIR PLAYLIST
Add New Playlist|Añadir nueva playlist
EDIT PLAYLIST|EDITAR PLAYLIST
UPDATE PLAYLIST|ACTUALIZAR PLAYLIST
Update Playlist|Actualizar playlist
SERVER URLS|URL DEL SERVIDOR
Server URLs|URL del servidor
UNSAVED CHANGES|CAMBIOS SIN GUARDAR
UNSAVED SERVER URL CHANGES|CAMBIOS DE URL DEL SERVIDOR SIN GUARDAR
SAVING…|GUARDANDO…
Saving server URLs…|Guardando URL del servidor…
Checking the selected server and its libraries…|Comprobando el servidor seleccionado y sus catálogos…
Server URLs saved and synced to the portal.|URL del servidor guardadas y sincronizadas con el portal.
Saving server URLs is unavailable.|No se pueden guardar las URL del servidor.
Server URLs could not be saved. Try again.|No se pudieron guardar las URL del servidor. Inténtalo de nuevo.
The playlist changed while saving. Reopen Server URLs and try again.|La lista cambió mientras se guardaba. Vuelve a abrir URL del servidor e inténtalo de nuevo.
Portal sync completed, but this device changed meanwhile. Reopen Server URLs to check the saved settings.|La sincronización terminó, pero la configuración del dispositivo cambió mientras tanto. Vuelve a abrir URL del servidor para comprobarla.
DISCARD|DESCARTAR
Save your server URL changes?|¿Guardar los cambios de las URL del servidor?
Unsaved changes. Select Save URLs to keep them.|Cambios sin guardar. Selecciona Guardar URL para conservarlos.
USE THIS URL|USAR ESTA URL
SAVE URLS|GUARDAR URL
SAVE PLAYLIST|GUARDAR PLAYLIST
Primary URL|URL principal
Reserve URL 1|URL de reserva 1
Reserve URL 2|URL de reserva 2
REMOVE PLAYLIST?|¿ELIMINAR PLAYLIST?
No saved playlist|No hay playlist guardada
No saved playlist is available.|No hay ninguna playlist guardada disponible.
Playlist added successfully.|Playlist añadida correctamente.
Playlist added and connected successfully.|Playlist añadida y conectada correctamente.
Playlist updated successfully.|Playlist actualizada correctamente.
Playlist removed successfully.|Playlist eliminada correctamente.
Server URLs saved.|URL del servidor guardadas.
CATCH-UP|CATCH-UP
CATCH-UP CHANNELS|CANALES CATCH-UP
ARCHIVED PROGRAMS|PROGRAMAS ARCHIVADOS
MORE CHANNELS|MÁS CANALES
No archived programs are available for this day|No hay programas archivados disponibles para este día
Press OK on a channel to load catch-up|Pulsa OK en un canal para cargar catch-up
No catch-up channels in this category|No hay canales catch-up en esta categoría
Loading catch-up...|Cargando catch-up…
Catch-up is taking longer than expected...|El catch-up está tardando más de lo esperado...
Catch-up is unavailable for this channel.|Catch-up no está disponible para este canal.
TODAY|HOY
YESTERDAY|AYER
Changes are saved automatically.|Los cambios se guardan automáticamente.
Ready to play|Listo para reproducir
CHECKING YOUR SERVER...|COMPROBANDO TU SERVIDOR…
AUTOMATIC SERVER SELECTION|SELECCIÓN AUTOMÁTICA DE SERVIDOR
Keep the current server; try another if it fails|Mantener el servidor actual; probar otro si falla
Refreshing playlist libraries…|Actualizando los catálogos…
Live, Movies, and Series refreshed successfully.|Canales, películas y series actualizados correctamente.
Libraries refreshed. Return to the playlist card and press Connect.|Catálogos actualizados. Vuelve a la tarjeta de la lista y pulsa Conectar.
Refresh saved servers|Actualizar servidores guardados
REFRESH SERVERS|ACTUALIZAR SERVIDORES
REFRESHING SERVERS|ACTUALIZANDO SERVIDORES
TESTING|PROBANDO
AVAILABLE|DISPONIBLE
UNAVAILABLE|NO DISPONIBLE
None of the saved servers is available.|Ninguno de los servidores guardados está disponible.
This device is offline. Check its network connection.|Este dispositivo está sin conexión. Comprueba la red.
My Channels|Mis canales
My Movies|Mis películas
My Series|Mis series
New group|Nuevo grupo
Rename group|Renombrar grupo
Move group|Mover grupo
Delete group|Eliminar grupo
Group name|Nombre del grupo
Create group|Crear grupo
Save|Guardar
My List options|Opciones de Mi lista
Add to group|Añadir al grupo
Change group|Cambiar grupo
Remove from group|Eliminar del grupo
Move up|Mover arriba
Move down|Mover abajo
Remove from My List|Eliminar de Mi lista
Choose a group|Elige un grupo
Nothing has been saved here yet.|Todavía no se ha guardado nada aquí.
Loading saved content…|Cargando contenido guardado…
Saved channels are unavailable in this playlist.|Los canales guardados no están disponibles en esta playlist.
Saved movies are unavailable in this playlist.|Las películas guardadas no están disponibles en esta playlist.
Saved series are unavailable in this playlist.|Las series guardadas no están disponibles en esta playlist.
MACAW SAMPLE HD|EJEMPLO MACAW HD
SAMPLE PROGRAM|PROGRAMA DE EJEMPLO
SAMPLE GUIDE|GUÍA DE EJEMPLO
Press Back to return to Live Guide Settings.|Pulsa Atrás para volver a los ajustes de la guía en vivo.
BACK returns without changing your current selection|ATRÁS vuelve sin cambiar la selección actual
Category order saved successfully.|Orden de categorías guardado correctamente.
Category visibility updated successfully.|Visibilidad de categorías actualizada correctamente.
Parental control settings updated successfully.|Ajustes de control parental actualizados correctamente.
Category settings reset successfully.|Ajustes de categorías restablecidos correctamente.
Tips box hidden.|Cuadro de consejos ocultado.
Tips box shown.|Cuadro de consejos mostrado.
You can turn this off during the ten-second countdown.|Puedes desactivarlo durante la cuenta atrás de diez segundos.
LOADING MOVIE…|CARGANDO PELÍCULA…
LOADING EPISODE…|CARGANDO EPISODIO…
LOADING YOUR CHANNELS…|CARGANDO TUS CANALES…
RESOLUTION DETECTING...|DETECTANDO RESOLUCIÓN…
RESOLUTION DETECTING…|DETECTANDO RESOLUCIÓN…
YOUR CONTENT.\nONE CLEAN SCREEN.|TU CONTENIDO.\nUNA PANTALLA LIMPIA.
Connect your Xtream account to browse live categories and channels. Your login is encrypted and saved on this device.|Conecta tu cuenta Xtream para explorar categorías y canales en vivo. Tus datos están cifrados y guardados en este dispositivo.
CURRENT PIN|PIN ACTUAL
NEW FOUR-DIGIT PIN|NUEVO PIN DE CUATRO DÍGITOS
CONFIRM NEW PIN|CONFIRMAR NUEVO PIN
SAVE PIN|GUARDAR PIN
Enter the four-digit parental PIN|Introduce el PIN parental de cuatro dígitos
Manage the PIN used to protect locked categories.|Administra el PIN utilizado para proteger las categorías bloqueadas.
RESET ALL CATEGORY SETTINGS?|¿RESTABLECER TODOS LOS AJUSTES DE CATEGORÍAS?
Reset category settings|Restablecer ajustes de categorías
This will reset category order, visibility, and parental-control settings.|Esto restablecerá el orden, la visibilidad y el control parental de las categorías.
Press OK to pick a category, then Up or Down to move it. Built-in categories stay fixed.|Pulsa OK para elegir una categoría y luego Arriba o Abajo para moverla. Las categorías integradas permanecen fijas.
Select a poster to open|Selecciona un póster para abrirlo
Next episode in|Siguiente episodio en
UP / DOWN TO BROWSE  •  BACK TO CLOSE|ARRIBA / ABAJO PARA EXPLORAR  •  ATRÁS PARA CERRAR
Press OK to retry|Pulsa OK para reintentar
Select Use This URL for the edited active URL before saving.|Selecciona Usar esta URL para la URL activa editada antes de guardar.
Switching server and refreshing playlist…|Cambiando de servidor y actualizando la playlist…
Enter the provider details in the order shown below.|Introduce los datos del proveedor en el orden indicado.
ARCHIVED PROGRAMS - LAST 48 HOURS|PROGRAMAS ARCHIVADOS - ÚLTIMAS 48 HORAS
↩ PRESS BACK FOR LIVE CHANNELS|↩ PULSA ATRÁS PARA CANALES EN VIVO
PRESS BACK FOR LIVE CHANNELS|PULSA ATRÁS PARA CANALES EN VIVO
No archived programs are available|No hay programas archivados disponibles
Catch-up is unavailable from this provider.|Catch-up no está disponible con este proveedor.
The catch-up schedule took too long to respond.|La programación catch-up tardó demasiado en responder.
Change the order of your categories.|Cambia el orden de tus categorías.
Choose which categories are visible.|Elige qué categorías son visibles.
Lock categories using your PIN.|Bloquea categorías con tu PIN.
Remove help messages from this screen.|Elimina los mensajes de ayuda de esta pantalla.
START FROM BEGINNING|EMPEZAR DESDE EL PRINCIPIO
↻  START FROM BEGINNING|↻  EMPEZAR DESDE EL PRINCIPIO
STAY ON THIS EPISODE|QUEDARSE EN ESTE EPISODIO
The next episode starts after the countdown.|El siguiente episodio comienza después de la cuenta atrás.
Turn on automatic next-episode playback.|Activa la reproducción automática del siguiente episodio.
Maximum: 1 primary + 2 reserve URLs|Máximo: 1 URL principal + 2 URL de reserva
Automatic selection requires a primary URL and one reserve URL. A second reserve URL is optional.|La selección automática requiere una URL principal y una URL de reserva. Una segunda URL de reserva es opcional.
Select a playlist to activate it or choose one of its management actions.|Selecciona una playlist para activarla o elige una de sus acciones de administración.
Save at least two URLs to enable|Guarda al menos dos URL para activar
+ New group|+ Nuevo grupo
""".trimIndent()
        .lineSequence()
        .filter { it.contains('|') }
        .associate {
            // With limit = 2, only the first '|' splits the line, so any later '|' stays inside
            // the Spanish side. Because the filter above keeps only lines that contain a '|', the
            // split always yields exactly two parts, and parts[1] cannot go out of range. It is
            // empty only when the bar ends the line. Spaces next to the bar are not trimmed and
            // become part of the key or value. If the same English key appears twice, associate
            // keeps the later line's value, so a repeated key replaces the earlier pair without
            // any error.
            val parts = it.split('|', limit = 2)
            // A raw string does not process escapes, so the table holds a backslash followed by n,
            // and "\\n" here names those same two characters. Replacing them in both the key and
            // the value means the key "YOUR CONTENT.\nONE CLEAN SCREEN." is stored with a real
            // line break. A caller's text that contains a newline therefore matches it. Without
            // this step, that caller's text would miss the key, and the Spanish value would show a
            // visible backslash-n.
            parts[0].replace("\\n", "\n") to parts[1].replace("\\n", "\n")
        }

/**
 * Tries each pattern from top to bottom and returns at the first one that fits, so a later check
 * runs only when every earlier one has failed. The regex patterns use matchEntire, and the other
 * checks compare fixed prefixes or suffixes, so all matching is case-sensitive: "5 Channels" fits
 * nothing and yields null. Numbers are copied from the captured digits as text and never parsed,
 * so any length and any leading zeros pass through as written. For example, "007 channels" becomes
 * "007 canales". By default, \d matches only the ASCII digits 0 to 9.
 */
fun translateGeneratedSpanish(text: String): String? {
    // The optional s in "tracks?" accepts both "track" and "tracks", and both give the same
    // Spanish phrase with the captured count put in front. For example, "3 available tracks"
    // becomes "3 pistas disponibles". At least one digit is required, so "available tracks" with
    // no number does not match and moves on to the later checks.
    Regex("^(\\d+) available tracks?$").matchEntire(text)?.let { match ->
        return "${match.groupValues[1]} pistas disponibles"
    }
    // The alternation limits the second group to the five English words that are keys in the map
    // below. getValue therefore always finds an entry and cannot throw for any text that reaches
    // it. For example, "12 channels" captures "12" and "channels", which become "12 canales", and
    // "5 available" becomes "5 disponibles". There must be exactly one space between the number
    // and the word, and nothing may come before or after them.
    Regex("^(\\d+) (categories|channels|seasons|episodes|available)$")
        .matchEntire(text)
        ?.let { match ->
            val noun = mapOf(
                "categories" to "categorías",
                "channels" to "canales",
                "seasons" to "temporadas",
                "episodes" to "episodios",
                "available" to "disponibles",
            ).getValue(match.groupValues[2])
            // The Spanish result keeps the captured digits exactly as they appeared, then a single
            // space, then the translated noun. The noun's plural form is used whatever the number
            // is.
            return "${match.groupValues[1]} $noun"
        }
    // The \s* allows zero or more whitespace characters between "in" and the number, so both "Next
    // episode in 10" and "Next episode in10" become "Siguiente episodio en 10". The bare phrase
    // with no number does not match here, because \d+ needs at least one digit. That exact phrase
    // appears as a key in the fixed table instead.
    Regex("^Next episode in\\s*(\\d+)$").matchEntire(text)?.let { match ->
        return "Siguiente episodio en ${match.groupValues[1]}"
    }
    // Unlike the countdown pattern above, \s+ requires at least one whitespace character. "Season
    // 2" gives "Temporada 2", but "Season2" falls through to the later checks. Anything after the
    // number, such as a following episode label, also makes the whole match fail.
    Regex("^Season\\s+(\\d+)$").matchEntire(text)?.let { match ->
        return "Temporada ${match.groupValues[1]}"
    }
    // This follows the same rule as the season check: a single number after at least one space.
    // For example, "Episode 14" becomes "Episodio 14". A combined label such as "Season 1 Episode
    // 3" fits neither this pattern nor the one above.
    Regex("^Episode\\s+(\\d+)$").matchEntire(text)?.let { match ->
        return "Episodio ${match.groupValues[1]}"
    }
    // Everything after the colon and any spaces is copied into the result untranslated. "Expires:
    // Unlimited" therefore becomes "Caduca: Unlimited", even though "Unlimited" has its own entry
    // in the fixed table. The .+ needs at least one character and by default does not cross a line
    // break, so "Expires:" alone or a multi-line tail returns no match.
    Regex("^Expires:\\s*(.+)$").matchEntire(text)?.let { match ->
        return "Caduca: ${match.groupValues[1]}"
    }
    // The prefix includes the colon and the trailing space, so "Cast:" without a space does not
    // match. removePrefix removes the label only once, and the names after it are kept as written.
    // For example, "Cast: A, B" becomes "Reparto: A, B".
    if (text.startsWith("Cast: ")) return "Reparto: ${text.removePrefix("Cast: ")}"
    // This works like the cast check: only the exact "Director: " prefix is swapped, and the rest
    // of the text follows unchanged.
    if (text.startsWith("Director: ")) return "Dirección: ${text.removePrefix("Director: ")}"
    // The prefix needs a space after RESUME, so the bare "RESUME" button text does not match here
    // and is handled by its table entry. For text such as "RESUME EPISODE 4", only the first word
    // is translated, giving "CONTINUAR EPISODE 4".
    if (text.startsWith("RESUME ")) return "CONTINUAR ${text.removePrefix("RESUME ")}"
    // The wording is fixed to the plural "seconds", so a singular "1 second" does not match, while
    // "1 seconds" does. For example, "Starting automatically in 10 seconds" becomes "Inicio
    // automático en 10 segundos".
    Regex("^Starting automatically in (\\d+) seconds$").matchEntire(text)?.let { match ->
        return "Inicio automático en ${match.groupValues[1]} segundos"
    }
    // Both the opening and the closing phrase must be present. The text between them, usually a
    // name, is put unchanged inside the Spanish question marks. For example, "Remove Home from
    // this device?" becomes "¿Eliminar Home de este dispositivo?". "Remove from My List" does not
    // end with the suffix, so it is not caught here.
    if (text.startsWith("Remove ") && text.endsWith(" from this device?")) {
        return "¿Eliminar ${text.removePrefix("Remove ").removeSuffix(" from this device?")} " +
            "de este dispositivo?"
    }
    // Only the suffix is checked, so any text ending with this phrase matches, and everything
    // before it is kept as the subject. For example, "Kitchen is now active." becomes "Kitchen
    // ahora está activa.". The Spanish adjective is always in the feminine form "activa".
    if (text.endsWith(" is now active.")) {
        return "${text.removeSuffix(" is now active.")} ahora está activa."
    }
    // Null means no pattern fitted. The function never returns the original English, so the caller
    // decides what to show when there is no translation.
    return null
}

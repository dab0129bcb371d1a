window.__cytedexNative=true;document.documentElement.classList.add('cytedex-native');
